/*
 * Opens URLs either in an external app or in the in-app WebViewActivity. open picks the path from
 * the BrowserType. The external path offers a chooser when any app handles the URL. When none
 * does, it sends the user to the Chrome listing in the Play store app, or on the Play web site if
 * that app is missing. Failures are caught and printed rather than thrown, so callers get no
 * signal of success.
 */
package com.ralledor.sdk.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.ralledor.core.entities.BrowserType

object WebUtils {

    /**
     * 创建浏览器安装意图
     */
    private fun createBrowserInstallIntent(context: Context): Intent {
        // 首选 Google Play Store
        val marketIntent =
                Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.android.chrome")
                )
        // NEW_TASK is needed because the caller may pass a non-activity context.
        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // 备选方案：网页版 Play Store
        val webIntent =
                Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")
                )
        webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // 检查市场意图是否可用
        return if (marketIntent.resolveActivity(context.packageManager) != null) {
            marketIntent
        } else {
            webIntent
        }
    }

    /**
     * Takes an Activity rather than a Context because openWebView starts the activity from it.
     */
    fun open(activity: Activity, url: String, showType: BrowserType) {
        when (showType) {
            BrowserType.Browser -> openBrowser(activity, url)
            BrowserType.Customer -> openWebView(activity, url)
        }
    }

    /** 使用系统浏览器打开, 如果没有默认浏览器，将显示选择应用的对话框，若没有应用可用，则引导安装 Chrome 浏览器 */
    fun openBrowser(context: Context, url: String) {
        // Uri.parse does not validate, so a malformed url only fails later, at resolution or at
        // start.
        val uri = Uri.parse(url)
        try {
            // 创建基本打开网页的意图
            val basicIntent = Intent(Intent.ACTION_VIEW, uri)

            // 创建带标题的选择器
            val chooser = Intent.createChooser(basicIntent, "Open with...")

            // 检查是否有应用可以打开链接
            // 如果没有默认浏览器，系统会显示选择应用的对话框
            if (basicIntent.resolveActivity(context.packageManager) != null) {
                // The check above tests the plain intent, because a chooser intent resolves to the
                // system picker even when no app can handle the URL.
                chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ContextCompat.startActivity(context, chooser, null)
                return
            }

            // 如果没有应用可以处理 URL，尝试打开浏览器安装指南
            val installIntent = createBrowserInstallIntent(context)
            try {
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(context, installIntent, null)
            } catch (e: ActivityNotFoundException) {
                // 如果安装意图也失败，记录错误
                e.printStackTrace()
            }
        } catch (e: Exception) {
            // Catches failures of the chooser start and anything else thrown above; the caller is
            // not told.
            e.printStackTrace()
        }
    }

    fun openWebView(activity: Activity, content: String) {
        try {
            // Only the url extra is passed; WebViewActivity finishes at once when that extra is
            // missing.
            val intent = Intent(activity, com.ralledor.sdk.web.WebViewActivity::class.java)
            intent.putExtra("url", content)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
