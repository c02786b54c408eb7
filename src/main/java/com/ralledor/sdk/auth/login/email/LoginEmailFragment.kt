/*
 * Signs the user in with an email address and a verification code inside LoginFragmentActivity.
 * onCreate reads the email and uuid arguments. onViewCreated prefills and locks the email field
 * when an email was passed, then wires the submit button. login validates both inputs through the
 * host activity and then passes EmailCodeCredentials to its loginHandler. The binding is only
 * usable between onCreateView and onDestroyView.
 */
package com.ralledor.sdk.auth.login.email

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralledor.core.entities.EmailCodeCredentials
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.BaseFragment
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.databinding.LoginFragmentEmailBinding

// 填写邮箱验证码
internal class LoginEmailFragment : BaseFragment() {

    private var _binding: LoginFragmentEmailBinding? = null

    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView, while
     * _binding is null.
     */
    private val binding get() = _binding!!

    private var email: String = ""
    private var uuid: String = ""

    private lateinit var fragmentLoginActivity: LoginFragmentActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws a ClassCastException if the fragment is attached to any activity other than
        // LoginFragmentActivity.
        fragmentLoginActivity = activity as LoginFragmentActivity
        email = arguments?.getString("email").orEmpty()
        // Missing arguments become empty strings. An empty email leaves the input editable, and
        // the uuid is passed through unchanged into the credentials.
        uuid = (arguments?.getString("uuid").orEmpty())

        mdebug("LoginEmailFragment -> email: $email, uuid: $uuid")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = LoginFragmentEmailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.fragmentHead.commonTitle.text = getString(R.string.sign_in_with_email)
        if (email.isNotEmpty()) {
            binding.inputEmail.setText(email)
            binding.inputEmail.isFocusable = false
            binding.inputEmail.isEnabled = false
        }

        // Links the code input to the email field so the two views work as a pair.
        binding.verificationCode.setEmailView(binding.inputEmail)

        binding.submit.setOnClickListener {
            login()
        }

        // On a first entry the close button is hidden and the title is kept. When returning, the
        // title is cleared instead.
        if (!LoginFragmentActivity.isBack) {
            binding.fragmentHead.commonClose.visibility = View.GONE
            binding.fragmentHead.commonTitle.text = getString(R.string.sign_in_with_email)
        } else {
            binding.fragmentHead.commonTitle.text = ""
        }
    }

    private fun login() {
        // The checks run on the untrimmed text, but the credentials below are built from the
        // trimmed email and code.
        val email = binding.inputEmail.text.toString()
        if (!fragmentLoginActivity.checkEmail(email)) return

        val code = binding.verificationCode.verificationCode
        if (!fragmentLoginActivity.checkCode(code)) return

        fragmentLoginActivity.loginHandler(EmailCodeCredentials(binding.inputEmail.text?.trim().toString(), binding.verificationCode.verificationCode.trim(), uuid))
    }

}
