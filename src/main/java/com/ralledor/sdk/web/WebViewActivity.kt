/*
 * Hosts an in-app web page with back navigation, a close button and a JavaScript bridge named
 * "Android" that lets the page report events, read client info, open the external browser and
 * close the view. setupUI wires the close button and progress bar. setupWebView then appends an
 * SDK token with the game code to the user agent, installs the bridge and clients, and loads the
 * url extra. Navigation stays in the view only while the host matches the starting URL's host;
 * other main-frame targets go to WebUtils.openBrowser.
 */
package com.ralledor.sdk.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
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
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.json.JsonUtil
import com.ralledor.sdk.common.ui.base.BaseActivity
import org.json.JSONObject

class WebViewActivity : BaseActivity() {
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_web_view)

        setupUI()
        setupWebView()

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back first walks the page's history; only at its start does it finish the
                // activity.
                override fun handleOnBackPressed() {
                    // 网页可后退时后退，否则关闭页面
                    if (webView?.canGoBack() == true) {
                        webView?.goBack()
                    } else {
                        closePage()
                    }
                }
            }
        )
    }

    private fun setupUI() {
        // Each close path, whether button, back, bridge or window.close, ends in finish through
        // closePage.
        findViewById<View>(R.id.btnClose)?.setOnClickListener {
            closePage()
        }

        progressBar = findViewById(R.id.progressBar)
        progressBar?.visibility = View.GONE
    }

    inner class WebAppInterface {
        /**
         * params must be a JSON object string: a value such as "[1]" or "" throws in the
         * JSONObject constructor, the error is logged and the event is dropped. consumer is
         * forwarded unchanged, on the bridge thread.
         */
        @JavascriptInterface
        fun logEvent(name: String, params: String, consumer: Int) {
            // 在这里处理 JavaScript 传递的事件数据
            try {
                val jsonObject = JSONObject(params)
                Log.d("JS_EVENT", "Event: $name, Params: $jsonObject, Consumer: $consumer")
                // 上报到 NovaKit 统计
                NovaKit.logEvent(name, JsonUtil.jsonObjectToMap(jsonObject), consumer)
            } catch (e: Exception) {
                Log.e("JS_EVENT", "Error processing event: $name", e)
            }
        }
        // @JavascriptInterface 方法必须是 public，不能改为 private
        @JavascriptInterface
        fun closeWebView() {
            runOnUiThread { closePage() }
        }
        /**
         * Posted to the main thread. WebUtils.openBrowser catches its own failures, so when
         * isClose is true the page still closes even if no app could be started.
         */
        @JavascriptInterface
        fun openBrowser(url: String, isClose: Boolean) {
            runOnUiThread {
                try {
                    WebUtils.openBrowser(this@WebViewActivity, url)
                    if(isClose){
                        closePage()
                    }
                } catch (e: java.lang.Exception) {
                    mdebug("WebViewActivity Error opening URL: $url, ${e.message}")
                }
            }
        }
        @JavascriptInterface
        fun getClientInfo(): String {
            // Returns an empty string when the SDK core or its clientInfo is absent, and otherwise
            // whatever that object's toString yields; this runs on the bridge thread.
            val clientInfo =  AdapterUtil.sdkCore?.clientInfo?.toString() ?: ""
            mdebug("WebViewActivity getClientInfo: $clientInfo")
            return clientInfo
        }

        /**
         * Has the same effect as closeWebView.
         */
        @JavascriptInterface
        fun closeWindow() {
            runOnUiThread { closePage() }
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
            // Example: with game code "abc", a default agent "Mozilla/5.0 …" becomes "Mozilla/5.0
            // … nswv-android/abc". Missing client info or a null or empty game code leaves the
            // default agent unchanged.
            val userAgent = settings.userAgentString
            val clientInfo =  AdapterUtil.sdkCore?.clientInfo
            clientInfo?.let {
                val sdkName = "nswv-android"
                clientInfo.gameCode?.let { 
                    if (it.isNotEmpty()) {
                        val sdkValue = "$sdkName/${it}"
                        mdebug("[WebView]: userAgent: $sdkValue)")
                        settings.userAgentString = "$userAgent $sdkValue"
                    }
                }
            }
            // The bridge is added before loadUrl so it is available to the first page.
            addJavascriptInterface(WebAppInterface(), "Android")

            webViewClient = object : WebViewClient() {
                // Same debug script as the other web activity: it loads an external console only
                // for matching hostnames or URLs with a port, and at most once per document.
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
                    webView?.evaluateJavascript(VCONSOLE_JS, null)
                }
                

                // Only the given page's own site stays in this view, with the bridge; the page's
                // links and redirects to other sites open in the browser.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    if (request?.url?.host == intent.getStringExtra("url")?.let { Uri.parse(it).host }) return false
                    if (request?.isForMainFrame == true) WebUtils.openBrowser(this@WebViewActivity, request.url.toString())
                    return true
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressBar?.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    progressBar?.visibility = View.GONE
                    // Runs again for each finished page, so each new document gets its own host
                    // check.
                    injectDebugJS(view)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Errors are only logged; the page stays open.
                    mdebug("WebViewActivity Error: ${error?.description}")
                }
            }

            webChromeClient =
                object : WebChromeClient() {
                    // 检查 window.close 方法并触发回调
                    override fun onCloseWindow(window: WebView?) {
                        // Called when the page runs window.close().
                        closePage()
                    }
                }
        }
        val url = intent.getStringExtra("url")
        mdebug("WebViewActivity Loading URL: $url")
        if (url != null) {
            // Loaded without extra headers; the elvis finish covers a layout without the webView
            // id.
            webView?.loadUrl(url) ?: finish()
        } else {
            finish()
        }
    }

    private fun closePage() {
            finish()
        return
    }

    override fun onDestroy() {
        // The WebView is torn down before super.onDestroy so that no load continues after the
        // activity is gone.
        webView?.stopLoading()
        webView?.destroy()
        super.onDestroy()
    }
}
