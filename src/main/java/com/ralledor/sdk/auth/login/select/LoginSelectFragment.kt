/*
 * Shows the login method chooser, hiding each platform button that PlatformManager.filter rejects
 * and hiding the guest button for an existing normal device player. It also builds a version label
 * from the client info, the SDK version and the current player's platform initial. Tapping that
 * label enough times copies diagnostic identifiers to the clipboard. The host must be a
 * LoginFragmentActivity, captured in onCreate, and button clicks are forwarded to it; the view
 * binding exists only between onCreateView and onDestroyView.
 */
package com.ralledor.sdk.auth.login.select

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.entities.TipsStatus
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.BaseFragment
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.common.auth.PlatformManager
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.databinding.LoginFragmentSelectBinding

class LoginSelectFragment : BaseFragment() {
    /**
     * Backing field for the view binding, set in onCreateView and cleared in onDestroyView so the
     * fragment holds no reference to a destroyed view hierarchy.
     */
    private var _binding: LoginFragmentSelectBinding? = null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView, so use it
     * only while the view exists.
     */
    private val binding get() = _binding!!
    private lateinit var fragmentLoginActivity: LoginFragmentActivity
    //当前点击次数
    private var currentClickCount = 0
    //点击最大次数
    private val clickMaxCount = 10
    /**
     * Forwards the click to the host activity; valid only after onCreate has assigned
     * fragmentLoginActivity, otherwise the lateinit access throws.
     */
    fun buttonOnClick(view: View) {
        fragmentLoginActivity.buttonOnClick(view)
    }
    fun copyToClipboard(text: String, showToast: Boolean = true) {
        // Does nothing when the fragment is not attached to an activity, so neither the clipboard
        // write nor the toast happens.
        activity?.let {
            val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", text)
            clipboard.setPrimaryClip(clip)
            if (showToast) {
                Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast throws ClassCastException if the fragment is hosted by any other
        // activity type.
        fragmentLoginActivity = activity as LoginFragmentActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = LoginFragmentSelectBinding.inflate(inflater, container, false)
        // Resets the tap counter each time the view is recreated, so taps do not carry over from
        // an earlier view.
        currentClickCount = 0
        return binding.root
    }
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.fragmentHead.commonTitle.text = ""
        binding.registerPrivacy.setContent(resources.getString(R.string.agree_policy))

        /**
         * 隐藏 平台不允许的平台
         */
        PlatformManager.filter(RevealedPlatform.GOOGLE).let {
            // A false result from filter hides the button with GONE, which also frees its layout
            // space; the same pattern repeats for each platform below.
            if (!it) {
                binding.loginStyleSelectorGoogle.visibility = View.GONE
            }
        }
        PlatformManager.filter(RevealedPlatform.FACEBOOK).let {
            if (!it) {
                binding.loginStyleSelectorFacebook.visibility = View.GONE
            }
        }
        PlatformManager.filter(RevealedPlatform.EMAIL).let {
            if (!it) {
                binding.loginStyleSelectorEmail.visibility = View.GONE
            }
        }
        PlatformManager.filter(RevealedPlatform.VK).let {
            if (!it) {
                binding.loginStyleSelectorVk.visibility = View.GONE
            }
        }
        PlatformManager.filter(RevealedPlatform.LINE).let {
            if (!it) {
                binding.loginStyleSelectorLine.visibility = View.GONE
            }
        }
        PlatformManager.filter(RevealedPlatform.KAKAO).let {
            if (!it) {
                binding.loginStyleSelectorKakao.visibility = View.GONE
            }
        }
        //是否显示游客登录
        val player = AdapterUtil.sdkCore?.currentPlayer
        if (player != null) {
            // Guest login is hidden only when the current player is a DEVICE player with NORMAL
            // tips status; with no player, or in any other case, the guest button is left as the
            // layout defines it.
            if (player.platform == RevealedPlatform.DEVICE && player.tipsInfo.status == TipsStatus.NORMAL) {
                binding.loginStyleSelectorGuest.visibility = View.GONE
            }
        }
        // INVISIBLE keeps the close button's space in the title bar while it can be neither seen
        // nor tapped.
        if (!LoginFragmentActivity.isBack) {
            binding.fragmentHead.commonClose.visibility = View.INVISIBLE
        }
        val clientInfo = AdapterUtil.sdkCore?.let {
             it.clientInfo
        }

        val clientVersion = if(clientInfo !=null){
            "${clientInfo.clientVersion}(${clientInfo.clientBuildVersion})"
        }else{
            ""
        }
        // Example: clientVersion 1.2 with build 34 gives "1.2(34) V" followed by
        // Constant.SDK_VERSION, and a player whose platform string starts with g then adds "-G";
        // with no clientInfo the text starts with " V".
        val text = StringBuilder("$clientVersion V")
        text.append(Constant.SDK_VERSION)
        AdapterUtil.sdkCore?.let {
            val currentPlayer = it.currentPlayer
            if(currentPlayer!=null){
                text.append("-").append(currentPlayer.platform.platform.first().toString().uppercase())
            }
        }
        binding.textSdkVersion.text = text.toString()

        binding.textSdkVersion.setOnClickListener {
            currentClickCount += 1
            // With clickMaxCount at 10 the first copy happens on the eleventh tap, and because the
            // counter is not reset here, every later tap copies again and shows the toast.
            if (currentClickCount > clickMaxCount) {
                // Each missing SDK value falls back to an empty string, so the copied text still
                // lists all six labels.
                val deviceId = AdapterUtil.sdkCore?.clientInfo?.deviceId ?: ""
                val playerId= AdapterUtil.sdkCore?.currentPlayer?.playerId ?: ""
                val roleId = AdapterUtil.sdkCore?.currentGameRole?.roleId ?: ""
                val serverId = AdapterUtil.sdkCore?.currentGameRole?.serverId ?: ""
                val tdDistinctId = AdapterUtil.sharingData.tdDistinctId

                // The Adjust id is read from the engine's persistent storage under the adjustAdid
                // key and is empty when any step yields null.
                val adid = AdapterUtil.sdkCore?.engine?.persistentStorage?.get("adjustAdid") ?: ""

                copyToClipboard(
                    """
                    DeviceId：${deviceId}
                    PlayerId：${playerId}
                    RoleId：${roleId}
                    ServerId：${serverId}
                    TdDistinctId: $tdDistinctId
                    AdjustId：${adid}
                """.trimIndent(), true
                )
            }
        }
    }
}
