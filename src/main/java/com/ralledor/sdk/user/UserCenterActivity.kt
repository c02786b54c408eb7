/*
 * Shows a user-center screen with the current player's account, linked and linkable sign-in
 * platforms, customer-service and social-media entries, and an order-details entry, all drawn from
 * the SDK core that AdapterUtil returns. Each onResume calls reload, which asks the core for all
 * platform connections. Once that promise settles, the results are filtered, ordered and stored in
 * connectInfoList, and loadData then builds the binding rows before initViews fills the rest of
 * the screen. Both builders clear their containers first, so repeated resumes rebuild the rows
 * instead of appending to them.
 */
package com.ralledor.sdk.user

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton

import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.PlatformConnectionInfo
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.common.auth.PlatformManager
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.base.BaseActivity
import com.ralledor.sdk.web.WebUtils
import com.ralledor.sdk.widget.IconFontTextView

class UserCenterActivity : BaseActivity() {

    /**
     * Ordered connection list from the last successful getAccountInfo run; loadData reads only
     * this field, so it must be assigned before loadData is called.
     */
    private var connectInfoList: List<PlatformConnectionInfo> = ArrayList()

    /**
     * Builds the ordered connection list asynchronously. If getSdkCore returns null, promise is
     * null and none of the handlers are attached, so the screen is never filled. The then handler
     * only collects results and otherwise only logs; all ordering and view building happens in the
     * eventually block, which works on whatever then added to accounts.
     */
    private fun getAccountInfo() {
        // A var because the eventually block replaces it with a new list after each filtering,
        // sorting and regrouping step.
        var accounts =
            mutableListOf<PlatformConnectionInfo>()
        val promise = AdapterUtil.sdkCore
            ?.fetchTotalConnectPlatforms()
        promise?.then {
                accounts.addAll(it)
                mdebug("getUserPlatformConnects -> then -> ${accounts.count()} -> ${Thread.currentThread().name}")
            }
        promise?.otherwise { error ->
                mdebug("getUserPlatformConnects -> otherwise -> ${error.message} -> ${Thread.currentThread().name}")
            }
        promise?.eventually {
                // 过滤支持的账号类型
                accounts = accounts.filter {
                    // Platforms rejected by PlatformManager.filter are dropped here and never get
                    // a row.
                    PlatformManager.filter(it.platform)
                }.toMutableList()

                // When nothing survives filtering, connectInfoList and the platform rows stay as
                // they were; initViews still fills the other sections.
                if (accounts.isEmpty()) {
                    initViews()
                    return@eventually
                }

                // 按平台降序排序
                accounts = accounts.sortedByDescending { it.platform }.toMutableList()

                // 平台分组
                val groups = accounts.groupBy { account ->
                    account.platform
                }
                // groupBy keeps keys in first-seen order, which after the sort is descending
                // platform order. partition keeps the relative order within a group and puts
                // linked entries (non-empty uuid) first. Example: platforms B above A with [A
                // unlinked, A linked, B linked] end up as [B linked, A linked, A unlinked].
                val allResult = mutableListOf<PlatformConnectionInfo>()
                // 遍历
                groups.forEach { (platform, items) ->
                    // 分区：有 uuid 的在前
                    val result = items.partition { it.uuid.isNotEmpty() }
                    allResult.addAll(result.first)
                    allResult.addAll(result.second)
                }
                accounts = allResult
                connectInfoList = accounts
                // loadData runs before initViews; both read state set just above.
                loadData()
                initViews()
            }
    }


    /**
     * The header is filled from currentPlayer. The customer-service, social-media, official-site
     * and order-details sections are set up only when getRemoteGameConfig returns a non-null
     * config.
     */
    private fun initViews() {
        AdapterUtil.sdkCore?.let { sdkCore ->
            sdkCore.currentPlayer?.let {
                // DEVICE players are labelled with the guest string and all others with their
                // platform name. The same label is the fallback nickname when showPlayerName is
                // empty.
                val accountType = when (it.platform) {
                    RevealedPlatform.DEVICE -> getString(R.string.common_guest)
                    else -> it.platform.name
                }
                val nickname = it.showPlayerName.ifEmpty { accountType }
                findViewById<TextView?>(R.id.tvAccountType)?.let { tv ->
                    tv.text = accountType
                }
                findViewById<TextView?>(R.id.tvAccount)?.let { tv ->
                    tv.text = nickname
                }
            }
            sdkCore.remoteGameConfig?.let { remoteGameConfig ->
                remoteGameConfig.socialMedia.let { socialMedia ->
                    if (socialMedia.customerEmail.isNotEmpty()) {
                        // The email row is wired only for a non-empty address. ACTION_SENDTO with
                        // a mailto: URI targets mail apps, and any exception from startActivity,
                        // such as when no app handles it, is swallowed, so the tap simply does
                        // nothing.
                        findViewById<TextView?>(R.id.tvCustomerServiceEmail)?.let { tv ->
                            tv.text = socialMedia.customerEmail
                            tv.setOnClickListener {
                                try {
                                    val intent = Intent(Intent.ACTION_SENDTO)
                                    intent.data = Uri.parse("mailto:" + socialMedia.customerEmail)
                                    startActivity(intent)
                                } catch (_: Exception) {

                                }
                            }
                        }
                    }
                    findViewById<AppCompatButton?>(R.id.tvCustomerServiceOnline)?.setOnClickListener {
                        NovaKit.showCustomerService()
                    }

                    // The !! throws if the layout lacks rvSocialMedia. Clearing the container
                    // first keeps entries from doubling on every resume.
                    val rvSocialMedia = findViewById<LinearLayout?>(R.id.rvSocialMedia)!!
                    rvSocialMedia.removeAllViews()
                    for (item in socialMedia.socialMediaList) {
                        val itemView = LayoutInflater.from(this)
                            .inflate(R.layout.item_social_media, rvSocialMedia, false)
                        // Matching is exact and case-sensitive on lower-case keys, so a value like
                        // "YouTube" falls to else, gets a null icon and its entry is skipped
                        // below.
                        val icon = when (item.platform) {
                            "youtube" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_youtube
                                )
                            }

                            "reddit" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_reddit
                                )
                            }

                            "tiktok" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_tiktok
                                )
                            }

                            "twitch" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_twitch
                                )
                            }

                            "x" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_x
                                )
                            }

                            "vk" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_vk
                                )
                            }

                            "line" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_line
                                )
                            }

                            "instagram" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_instagram
                                )
                            }

                            // kakao
                            "kakao" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_kakao
                                )
                            }

                            "facebook" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_facebook
                                )
                            }

                            "discord" -> {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.social_media_discord
                                )
                            }

                            else -> {
                                null
                            }
                        }

                        // Only entries with a known icon are inflated into the list. The row's
                        // button opens item.link through WebUtils.openBrowser.
                        icon?.let {
                            val ivIcon = itemView.findViewById<ImageView?>(R.id.ivIcon)
                            ivIcon?.background = icon

                            itemView.findViewById<TextView?>(R.id.btnNextWeb)
                                ?.setOnClickListener {
                                    WebUtils.openBrowser(this, item.link)
                                }
                            rvSocialMedia.addView(itemView)
                        }
                    }

                    // The bonus label needs both the flag and a non-empty site URL; for example, a
                    // true flag with an empty officialWebsite leaves it GONE.
                    findViewById<TextView?>(R.id.btnOfficeSiteBonus)?.visibility =
                        if (socialMedia.officialWebsiteBonus && socialMedia.officialWebsite.isNotEmpty()) View.VISIBLE else View.GONE
                    // The button is visible only when officialWebsite is non-empty. The tap goes
                    // through sdkCore.showOfficial and does not open the URL from here.
                    findViewById<TextView?>(R.id.btnOfficeSite)?.apply {
                        visibility =
                            if (socialMedia.officialWebsite.isNotEmpty()) View.VISIBLE else View.GONE

                        setOnClickListener {
                            sdkCore.showOfficial()
                        }
                    }
                }

                // Order Details
                findViewById<LinearLayout?>(R.id.layoutOrderDetails).let { container ->
                    if (sdkCore.replacePlaceholders(remoteGameConfig.orderDetailsUrl)
                            .isNotEmpty()
                    ) {
                        // The order-details section is shown only when orderDetailsUrl is still
                        // non-empty after replacePlaceholders. The tap fetches the core again
                        // instead of using the captured sdkCore.
                        container?.visibility = View.VISIBLE
                        findViewById<AppCompatButton?>(R.id.btOrderDetails)?.setOnClickListener {
                            AdapterUtil.sdkCore?.showOrderDetails()
                        }
                    } else {
                        container?.visibility = View.GONE
                    }
                }

            }

        }
    }

    /**
     * Inflates one row per entry in connectInfoList, in its stored order. Linked entries show the
     * nickname and a disabled "linked" button. Unlinked entries show the platform name and a
     * connect button.
     */
    private fun loadData() {
        val rvAccountBindings = findViewById<LinearLayout?>(R.id.rvAccountBindings)
        rvAccountBindings?.removeAllViews()

        for (item in connectInfoList) {
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_account_binding, rvAccountBindings, false)
            itemView.findViewById<TextView?>(R.id.tvType)?.let { tv ->
                tv.background = PlatformManager.getDrawable(itemView.context, item.platform)
            }
            val tvInfo = itemView.findViewById<TextView?>(R.id.tvInfo)
            val btnNext = itemView.findViewById<Button?>(R.id.btnNext)
            if (item.uuid.isNotEmpty()) {
                tvInfo?.text = item.nickname
                btnNext?.text = getString(R.string.user_center_link_account_linked)
                btnNext?.isEnabled = false
            } else {
                tvInfo?.text = item.platform.name
                btnNext?.text = getString(R.string.connect)
                // The connect button is enabled only when the config allows linking from the
                // personal center. If getRemoteGameConfig returns null, the button keeps its
                // layout state and gets no listener.
                AdapterUtil.sdkCore?.remoteGameConfig?.let {
                    if (it.personalCenterLinkAccountAllowed) {
                        btnNext?.isEnabled = true
                        btnNext?.setOnClickListener {
                            mdebug("bind ${item.platform}")
                            // Starts linking for the row's platform, looked up by
                            // item.platform.platform with ConnectPlatform.ALL passed to
                            // getEnumByValue. On success the activity finishes. A failure is only
                            // logged and leaves the screen as it is.
                            NovaKit.connectAccount(
                                this,
                                ConnectPlatform.getEnumByValue(
                                    item.platform.platform,
                                    ConnectPlatform.ALL
                                )
                            ).then {
                                mdebug("bind ${item.platform} success")
                                this@UserCenterActivity.finish()
                            }.otherwise {
                                mdebug("bind ${item.platform} failed")
                            }
                        }
                    } else {
                        btnNext?.isEnabled = false
                    }
                }

            }
            // The !! throws if the layout lacks rvAccountBindings; it is never reached when the
            // list is empty.
            rvAccountBindings!!.addView(itemView)
        }
    }

    private fun reload() {
        getAccountInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        // INVISIBLE hides the back icon but keeps its space in the title bar; the close icon
        // finishes the activity.
        findViewById<IconFontTextView?>(R.id.common_back)?.let {
            it.visibility = View.INVISIBLE
        }
        findViewById<IconFontTextView?>(R.id.common_close)?.let {
            it.setOnClickListener {
                this.finish()
            }
        }
        findViewById<TextView?>(R.id.common_title)?.let {
            it.text = getString(R.string.user_center_title)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up links made elsewhere, for example after returning
        // from a connect flow.
        reload()
    }


}
