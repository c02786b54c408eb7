/*
 * Shows a web page in a WebView that the back action cannot leave, and reports its closing through
 * a shared promise. startSelf creates a fresh promise, starts the activity with the URL and back
 * flag as extras, and returns the promise. onCreate then reads those extras, hides the close
 * controls when asked, configures the WebView and loads the URL with a bearer token header. The
 * page closes itself through the bridge's closeWindow or through window.close; both finish the
 * activity, and onDestroy resolves the stored promise.
 */
package com.ralledor.sdk.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.common.ui.base.BaseActivity

class HHGamesWebViewActivity: BaseActivity() {

    companion object {
        /**
         * Shared by all instances: each startSelf call replaces it, so whichever instance is
         * destroyed next resolves only the most recently created promise.
         */
        var activityPromise: Promise<Unit>? = null
        /**
         * isCanBack defaults to false here, so callers that omit it get the close controls hidden;
         * the activity's own fallback of true applies only when the extra is absent, which never
         * happens through this path.
         */
        fun startSelf(activity: Context,contentUrl: String, isCanBack: Boolean = false): PromiseInterface<Unit> {
            activityPromise = Promise()
            val intent = Intent(activity,HHGamesWebViewActivity::class.java)
            intent.putExtra("url", contentUrl)
            intent.putExtra("isCanBack", isCanBack)
            activity.startActivity(intent)
            // The assertion holds because the field was assigned at the start of this same call.
            return activityPromise!!
        }
    }

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_web_view)

        setupUI()
        setupWebView()

        // Enabled with an empty handler, so the system back action is consumed: it neither
        // finishes the activity nor steps back in page history, and leaving depends on the page
        // itself.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 拦截返回操作，不做任何处理
            }
        })
    }

    private fun setupUI() {
        // A missing extra counts as true, which keeps the close controls visible.
        val isCanBack = intent.getBooleanExtra("isCanBack", true)
        if (!isCanBack) {
           // 隐藏关闭按钮
            findViewById<View>(R.id.btnCloseContainer)?.visibility = View.GONE
            findViewById<View>(R.id.btnClose)?.visibility = View.GONE
        }
        progressBar = findViewById(R.id.progressBar)
        // Starts hidden; the WebViewClient shows it when a page starts and hides it when the page
        // finishes.
        progressBar?.visibility = View.GONE
    }

    /**
     * Registered in setupWebView under the name "Android", so a page calls Android.closeWindow().
     */
    inner class WebAppInterface {
        /**
         * Bridge calls arrive on a WebView background thread rather than the main thread, which is
         * why the close is posted with runOnUiThread.
         */
        @JavascriptInterface
        fun closeWindow() {
            // 在主线程中关闭页面
            runOnUiThread {
                mdebug(" HHGamesWebViewActivity JS -> closeWindow")
                closePage()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.webView)

        webView?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // Lets the page's viewport meta tag set the layout width instead of the screen width.
            settings.useWideViewPort = true
            addJavascriptInterface(WebAppInterface(), "Android")

            webViewClient = object : WebViewClient() {
                // Runs after each page load: a window flag turns repeat runs in the same document
                // into no-ops, and it appends an external debug console script only when the
                // hostname contains one of two substrings or the URL has an explicit port.
                private val VCONSOLE_JS = """(function() {
    // 防止重复注入
    if (window.__vConsoleInjected) return;
    window.__vConsoleInjected = true;
    
    const isDev = window.location.port !== '';
    const hostname = window.location.hostname;
    
    // 检查是否需要注入 vConsole
    if (hostname.includes('test') || hostname.includes('gamestudio.example') || isDev) {
        // 动态加载 vConsole 脚本
        const script = document.createElement('script');
        script.src = 'https://static.gamestudio-cdn.example/20250709/vconsole.min.js';
        script.onload = function() {
            // 确保 VConsole 可用后初始化
            if (window.VConsole) {
                new window.VConsole();
            }
        };
        document.head.appendChild(script);
    }
})();"""

                private fun injectDebugJS(webView: WebView?) {                   
                    // The callback is null, so the script's result is ignored.
                    webView?.evaluateJavascript(VCONSOLE_JS, null)
                }
                

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressBar?.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    progressBar?.visibility = View.GONE
                    // A newly loaded document starts without the window flag, so each page gets
                    // its own host check.
                    injectDebugJS(view)
                }

                override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Errors are only logged; the page is neither retried nor closed.
                    mdebug("WebViewActivity Error: ${error?.description}")
                }
            }

            webChromeClient =
                    object : WebChromeClient() {
                        // 检查 window.close 方法并触发回调
                        override fun onCloseWindow(window: WebView?) {
                            // Finishing here leads to onDestroy, which resolves the promise.
                            closePage()
                        }
                    }
        }
        val url = intent.getStringExtra("url")
        mdebug("HHGamesWebViewActivity Loading URL: ${url}")
        if (url != null) {
            // The token is read at load time; extra headers passed to loadUrl go only with this
            // first request, not with later navigations or subresources.
            val headers = mapOf("Authorization" to "Bearer ${PackageSettings.get("hhGameToken")}")
            // The elvis finish covers a layout without the webView id, where findViewById returned
            // null.
            webView?.loadUrl(url, headers) ?: finish()
        } else {
            // With no URL extra the activity closes at once, and the promise is still resolved
            // through onDestroy.
            finish()
        }
    }

    private fun closePage() {
        finish()
        return
    }

    override fun onDestroy() {
        // The WebView is stopped and destroyed before super.onDestroy, and the promise is resolved
        // only after that teardown.
        webView?.stopLoading()
        webView?.destroy()
        super.onDestroy()
        // The field is not cleared, so it keeps pointing at this promise until the next startSelf
        // call.
        activityPromise?.resolve(Unit)
    }
}
