/*
 * Routes back and close actions for the fragments hosted by the login and bind activities. Back
 * pops the fragment back stack, or on the last entry rejects the host activity's pending promise
 * and finishes the activity. onAttach registers a back-press callback and onViewCreated wires the
 * optional common_back and common_close views to the same logic. Touches on the root view are
 * consumed.
 */
package com.ralledor.sdk.auth

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.widget.IconFontTextView

open class BaseFragment : Fragment(), View.OnTouchListener {

    /**
     * 处理返回事件
     */
    private fun back() {
        // With a single entry this fragment is the first page of the flow, so back means leaving
        // the activity instead of popping.
        if (parentFragmentManager.backStackEntryCount == 1) {
            mdebug("BaseFragment -> activityPromise.reject -> User cancel")
            if (activity is LoginFragmentActivity) {
                // When isBack is false, a back press on the last login page neither rejects nor
                // finishes.
                if (LoginFragmentActivity.isBack) {
                    LoginFragmentActivity.activityPromise?.also {
                        // Only a PENDING promise is rejected, so a result that was already settled
                        // is left as it is.
                        if (it.state == PromiseState.PENDING) {
                            it.reject(Throwable("User close"))
                        }
                    }
                    activity?.finish()
                }
            } else if (activity is BindFragmentActivity) {
                BindFragmentActivity.activityPromise?.also {
                    if (it.state == PromiseState.PENDING) {
                        it.reject(Throwable("User close"))
                    }
                }
                activity?.finish()
            }
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * 拦截 onBackPressed
     * @param context [Context]
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Enabled from creation, so this callback takes back presses for as long as it is
        // registered.
        val backCallBack: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                back()
            }
        }
        // Passing the fragment as LifecycleOwner ties the callback to its lifecycle, so it stops
        // receiving back presses once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallBack)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 禁止穿透
        view.setOnTouchListener(this)

        view.findViewById<IconFontTextView>(R.id.common_back)?.let {
            // The button is hidden on the first page because back there would close the flow
            // rather than go back.
            if (parentFragmentManager.backStackEntryCount == 1) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
            }
            it.setOnClickListener {
                back()
            }
        }

        // Close finishes the activity whatever the back stack depth or isBack, and rejects the
        // pending promise when the host is a login or bind activity.
        view.findViewById<IconFontTextView>(R.id.common_close)?.setOnClickListener {
            if (activity is LoginFragmentActivity) {
                LoginFragmentActivity.activityPromise?.also {
                    if (it.state == PromiseState.PENDING) {
                        it.reject(Throwable("User close"))
                    }
                }
            } else if (activity is BindFragmentActivity) {
                BindFragmentActivity.activityPromise?.also {
                    if (it.state == PromiseState.PENDING) {
                        it.reject(Throwable("User close"))
                    }
                }
            }
            activity?.finish()
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Consumes every event that reaches the root, including taps that no child view handles.
        return true
    }
}
