/*
 * Shows one button for each supported third-party platform the user has not bound yet. Every
 * onStart fetches all connection records through AdapterUtil.sdkCore, collects them in then, and
 * in eventually filters and sorts them on the UI thread before refreshUI builds the button row.
 * When nothing is left to bind, it shows a toast and reports the reason to the host through
 * unableBindPlatform. The host must be a BindFragmentActivity, which is cast in onCreate, and
 * tapping a button asks the host to open that platform's connect page.
 */
package com.ralledor.sdk.auth.bind

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ralledor.core.entities.PlatformConnectionInfo
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.BaseFragment
import com.ralledor.sdk.common.auth.PlatformManager
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.ToastUtil

/**
 * 绑定游戏账号
 */
class BindFragment : BaseFragment() {

    // Activity
    private lateinit var fragmentBindActivity: BindFragmentActivity

    // 获取用户数据
    private fun getAccountInfo() {
        // Stays empty if the fetch fails, so eventually then reports connect_no_available. If
        // sdkCore is null, no callback runs and the UI is never updated.
        var userInfoArray: List<PlatformConnectionInfo> = listOf()

        // 获取用户关联的所有三方平台
        AdapterUtil.sdkCore?.fetchTotalConnectPlatforms()?.also {
            it.then { _, infoArray ->
                userInfoArray += infoArray
                mdebug("getUserPlatformConnects -> then -> ${userInfoArray.size} -> ${Thread.currentThread().name}")
            }
            it.otherwise { _, throwable ->
                mdebug("getUserPlatformConnects -> otherwise -> ${throwable.message} -> ${Thread.currentThread().name}")
            }
            // Runs after success or failure alike, so the list is always evaluated.
            it.eventually {
                try {
                    if (isAdded) {
                        // Update
                        fragmentBindActivity.runOnUiThread {
                            // Checked again on the UI thread because the fragment can be detached
                            // between posting and running.
                            if (!isAdded) {
                                return@runOnUiThread
                            }

                            // 过滤支持的平台
                            userInfoArray = userInfoArray.filter {
                                PlatformManager.filter(it.platform)
                            }

                            // Example: three records, none of them supported, give
                            // connect_no_available; two supported records that both carry a uuid
                            // pass this check but hit connect_no_need below.
                            if (userInfoArray.isEmpty()) {
                                val restrictionMsg = getString(R.string.connect_no_available)
                                ToastUtil.showL(restrictionMsg)
                                fragmentBindActivity.unableBindPlatform(restrictionMsg)
                                return@runOnUiThread
                            }

                            // 过滤为未绑定账号的平台
                            userInfoArray = userInfoArray.filter { it.uuid.isEmpty() }

                            if (userInfoArray.isEmpty()) {
                                val restrictionMsg = getString(R.string.connect_no_need)
                                ToastUtil.showL(restrictionMsg)
                                fragmentBindActivity.unableBindPlatform(getString(R.string.connect_no_need))
                                return@runOnUiThread
                            }

                            // Sorts by the natural order of platform, highest first, which sets
                            // the left-to-right button order.
                            userInfoArray = userInfoArray.sortedByDescending {
                                it.platform
                            }
                            refreshUI(userInfoArray)
                        }
                    }
                } catch (e: Exception) {
                    mdebug("Exception in getAccountInfo: ${e.message}")
                    // Reports failure to the host with an empty message.
                    fragmentBindActivity.unableBindPlatform("")
                }
            }
        }
    }

    // 更新数据
    private fun refreshUI(infoArray: List<PlatformConnectionInfo>) {
        fragmentBindActivity.findViewById<LinearLayout>(R.id.unconnected_content).also {
            // Clearing first keeps repeated onStart refreshes from duplicating buttons.
            it.removeAllViews()

            infoArray.forEach { data ->
                val buttonLayout =
                    LayoutInflater.from(this.activity).inflate(R.layout.bind_platform_button, null)

                // 设置按钮图标
                val iconName =
                    if (RevealedPlatform.DEVICE == data.platform) "d_float_icon" else "d_common_logo_${data.platform.platform}"
                // Returns 0 when no drawable has that name, and the button then keeps its layout
                // background. DEVICE uses d_float_icon; every other platform uses d_common_logo_
                // followed by its platform name.
                val resId = this.resources.getIdentifier(
                    iconName,
                    "drawable",
                    fragmentBindActivity.packageName
                )
                val btn =
                    buttonLayout.findViewById<Button>(R.id.bind_platform_button)
                if (resId != 0) {
                    btn.background = ContextCompat.getDrawable(fragmentBindActivity, resId)
                }

                // 已绑定账号过的平台不添加
                if (!TextUtils.isEmpty(data.uuid)) {
                    // The list was already filtered to empty uuids, so this rarely skips anything.
                    return@forEach
                }

                // Only buttons after the first get a left margin, so three buttons get 0, 16dp and
                // 16dp.
                if (it.childCount >= 1) {
                    val lp = btn.layoutParams as LinearLayout.LayoutParams
                    lp.leftMargin =
                        fragmentBindActivity.resources.getDimension(R.dimen.dimen_16dp).toInt()
                    btn.layoutParams = lp
                }

                // 跳转对应的绑定页面
                btn.setOnClickListener {
                    fragmentBindActivity.toConnectPage(data.platform)
                }

                // Repeats the supported-platform filter that getAccountInfo already applied.
                if (PlatformManager.filter(data.platform)) {
                    it.addView(buttonLayout)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if another activity hosts this fragment, so a BindFragmentActivity host
        // is a precondition.
        fragmentBindActivity = this.activity as BindFragmentActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bind_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Fetching in onStart reloads the list each time the fragment starts again, for example
        // after returning from a connect page.
        getAccountInfo()
    }
}
