/*
 * Collects an email address and a verification code and binds them through the shared SDK core as
 * the verification-code platform. The host must be BindFragmentActivity, which supplies the input
 * checks, the loading overlay and the static promise that carries the result back. Submit runs the
 * checks, builds EmailCodeCredentials and calls connect. On success the current player is copied
 * into a GamePlayer that resolves the pending promise, and the host finishes. Failures become
 * toasts, and the overlay is hidden once the request settles.
 */
package com.ralledor.sdk.auth.bind.email

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import com.ralledor.core.entities.EmailCodeCredentials
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.logging.mdebug
import com.ralledor.core.reasons.PlayerAlreadyExistReason
import com.ralledor.core.reasons.VerificationCodeInvalidReason
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.BaseFragment
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.ToastUtil
import com.ralledor.sdk.databinding.BindFragmentEmailBinding

class BindEmailFragment : BaseFragment() {

    /**
     * Set only between onCreateView and onDestroyView; reading binding outside that window throws.
     */
    private var _binding: BindFragmentEmailBinding? = null

    private lateinit var fragmentBindActivity: BindFragmentActivity

    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if this fragment is attached to any other activity.
        fragmentBindActivity = (activity as BindFragmentActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BindFragmentEmailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.fragmentHead.commonTitle.text = getString(R.string.connect_email)
        binding.verificationCode.setEmailView(binding.inputEmail)
        binding.submit.setOnClickListener { submit() }
    }

    private fun submit() {
        // A false result from either check ends the submit without sending a request.
        if(!fragmentBindActivity.checkEmail(binding.inputEmail.text.toString())){
            return
        }
        if(!fragmentBindActivity.checkCode(binding.verificationCode.verificationCode)){
            return
        }
        // The credentials use the trimmed email text, while the check above saw the text as typed.
        val credentials =  EmailCodeCredentials(binding.inputEmail.text?.trim().toString(),binding.verificationCode.verificationCode)

        bindHandler(credentials)
    }

    private fun bindHandler(platformCredentials: PlatformCredentials){
        // Without an initialised core nothing is sent and the overlay is never shown, so nothing
        // needs resetting.
        if(!AdapterUtil.isSdkCoreInit){
            ToastUtil.showL(fragmentBindActivity.getString(R.string.connect_failed))
            return
        }
        binding.verificationCode.clearFocus()
        fragmentBindActivity.isShowLoadingOverlay(true)

        // The callbacks below use only the activity, not binding, which may already be null if the
        // view is destroyed before the reply.
        AdapterUtil.sdkCore!!.connect(Platform.VERIFICATION_CODE, platformCredentials)
            .then { player: Player ->
                if (AdapterUtil.isSdkCoreInit && AdapterUtil.sdkCore?.currentPlayer != null)  {
                    // Built from sdkCore.currentPlayer rather than from the player passed to then.
                    val gamePlayer = GamePlayer(AdapterUtil.sdkCore!!.currentPlayer!!.playerId,
                        AdapterUtil.sdkCore!!.currentPlayer!!.platform, AdapterUtil.sdkCore!!.currentPlayer!!.playerToken,
                        AdapterUtil.sdkCore!!.currentPlayer!!.isFirstLogin)
                    BindFragmentActivity.activityPromise?.let {
                        // Only a PENDING promise is resolved, so one that has already settled is
                        // left unchanged.
                        if (it.state == PromiseState.PENDING) {
                            it.resolve(gamePlayer)
                        }
                    }
                    fragmentBindActivity.finish()
                    mdebug(" ->bindHandlerResult then $player")
                }else{
                    ToastUtil.showL(fragmentBindActivity.getString(R.string.connect_failed))
                }
            }
            .otherwise { reason: Throwable ->
                mdebug(" ->bindHandlerResult otherwise $reason")
                // Two known reasons get their own message; any other Throwable falls back to the
                // generic connect_failed text.
                if (reason is PlayerAlreadyExistReason) {
                    ToastUtil.showL(fragmentBindActivity.getString(R.string.reason_account_existed))
                } else if (reason is VerificationCodeInvalidReason) {
                    ToastUtil.showL(fragmentBindActivity.getString(R.string.code_error))
                } else {
                    ToastUtil.showL(fragmentBindActivity.getString(R.string.connect_failed))
                }
            }.eventually {
                // Hides the overlay shown before connect once the request settles, on success or
                // failure.
                fragmentBindActivity.isShowLoadingOverlay(false)
                mdebug(" ->bindHandlerResult eventually")
            }
    }

    /**
     * As a property initialiser this registers while the fragment is constructed, before it is
     * created. For any result, it resolves the pending promise when a current player exists, then
     * finishes the host activity even when no player exists.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
    ) {
        if (AdapterUtil.sdkCore?.currentPlayer != null)  {
            val gamePlayer = GamePlayer(AdapterUtil.sdkCore!!.currentPlayer!!.playerId,
                AdapterUtil.sdkCore!!.currentPlayer!!.platform, AdapterUtil.sdkCore!!.currentPlayer!!.playerToken,
                AdapterUtil.sdkCore!!.currentPlayer!!.isFirstLogin)
            BindFragmentActivity.activityPromise?.let {
                if (it.state == PromiseState.PENDING) {
                    it.resolve(gamePlayer)
                }
            }
        }
        fragmentBindActivity.finish()
    }

}
