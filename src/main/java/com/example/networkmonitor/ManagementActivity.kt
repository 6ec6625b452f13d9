/*
 * Hosts a WebView that shows a gateway management page, plus a bottom bar for switching to the
 * monitor and speed-test screens. onCreate configures the window and the WebView before
 * handleIntent runs, because handleIntent loads straight into that WebView. handleIntent loads a
 * URL only on Wi-Fi, and only while isFirstLoad is set or the WebView holds no real page. A return
 * through onNewIntent therefore keeps the page already open. The isFirstLoad flag is the state
 * shared by the create path and the new-intent path, and navigation reorders existing activities
 * to the front instead of stacking new ones.
 */
package com.example.networkmonitor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

class ManagementActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Cleared only after a loadUrl call; it stays true while Wi-Fi is absent, so a later intent
     * still performs the first load.
     */
    private var isFirstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.logEvent("ManagementActivity onCreate triggered")
        setContentView(R.layout.activity_management)
        webView = findViewById(R.id.webViewManagement)
        // 检查布局尺寸
        webView.post {
            val width = webView.width
            val height = webView.height
            val screenWidth = resources.displayMetrics.widthPixels
            DebugLogger.logState("Layout Check - WebView Width: $width, Height: $height, ScreenWidth: $screenWidth")

            if (width < screenWidth) {
                DebugLogger.logEvent("WARNING: WebView width is smaller than Screen Width! Check XML layout.")
            }
        }

        setupImmersion()
        setupWebView()

        // 获取网址
        val url = intent.getStringExtra("GATEWAY_URL")
        DebugLogger.logState("ManagementActivity onCreate - Received URL: $url")

        // 调用处理逻辑
        handleIntent(intent)

        // 设置底部导航栏
        setupNavigation()
    }

    private fun setupNavigation() {
        val navMonitor = findViewById<LinearLayout>(R.id.nav_monitor)
        val navSpeed = findViewById<LinearLayout>(R.id.nav_speed)
        val navManagement = findViewById<LinearLayout>(R.id.nav_management)


        // 监视导航
        navMonitor.setOnClickListener { view ->
            DebugLogger.logAction("nav_monitor clicked in ManagementActivity")
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating another
            // one, and the zero transition removes the animation so the switch looks like a tab
            // change.
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // 速度测试导航 (跳转逻辑)
        navSpeed.setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            DebugLogger.logAction("nav_speed clicked in ManagementActivity")
            val intent = Intent(this, SpeedTestActivity::class.java)

            // Values cached under these preference keys are forwarded as extras; missing keys
            // become empty strings, or DEFAULT for the net type.
            val prefs = getSharedPreferences("NetMonPrefs", MODE_PRIVATE)
            val lastDevName = prefs.getString("last_device_name", "") ?: ""
            val lastNetEnvRaw = prefs.getString("last_net_env", "") ?: ""
            // 剥离字符串中第一个冒号之前的前缀
            val lastNetEnv = if (lastNetEnvRaw.contains(":")) {
                lastNetEnvRaw.substringAfter(":").trim()
            } else {
                lastNetEnvRaw
            }
            val lastNetType = prefs.getString("last_net_type", "DEFAULT") ?: "DEFAULT"

            intent.putExtra("EXTRA_DEVICE_NAME", lastDevName)
            intent.putExtra("EXTRA_NET_ENV", lastNetEnv)
            intent.putExtra("EXTRA_NET_TYPE", lastNetType)

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // 管理页面自身的刷新逻辑
        navManagement.setOnClickListener {
            DebugLogger.logAction("nav_management refresh clicked")
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Off Wi-Fi the tap does nothing, matching handleIntent, which never loads without
            // Wi-Fi.
            if (isWifiConnected()) {
                webView.reload() // 网页刷新
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val url = intent.getStringExtra("GATEWAY_URL")
        DebugLogger.logEvent("ManagementActivity onNewIntent triggered. New URL: $url")
        // setIntent makes later getIntent calls see the new URL; handleIntent still keeps the open
        // page unless nothing has been loaded yet.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val isWifi = isWifiConnected()
        val extraUrl = intent?.getStringExtra("GATEWAY_URL")

        DebugLogger.logState("handleIntent executing. isWifi: $isWifi, Target URL: $extraUrl, isFirstLoad: $isFirstLoad")

        // Returning here leaves isFirstLoad true, so the next intent retries the first load.
        if (!isWifi) return

        val currentUrl = webView.url

        // 如果不是第一次加载，且当前已经在管理后台页面，则不执行 loadUrl，保持状态
        if (!isFirstLoad && currentUrl != null && !currentUrl.equals("about:blank", ignoreCase = true)) {
            DebugLogger.logEvent("Keep Alive: Activity Resumed. Staying on current page: $currentUrl")
            return // 切换后来到这里，直接返回，不刷新
        }

        // 只有第一次进入，或者 WebView 还没任何地址时，才执行 loadUrl
        val targetUrl = extraUrl ?: "http://192.168.1.1"
        DebugLogger.logAction("Executing LoadUrl: $targetUrl")
        webView.loadUrl(targetUrl)

        isFirstLoad = false // 标记已经加载过，后续切换不再刷
    }

    /**
     * Only the active network is checked: a null network or null capabilities yields false, as
     * does any transport other than Wi-Fi, such as cellular.
     */
    private fun isWifiConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)

        // 打印确认抓取结果
        if (capabilities == null) {
            DebugLogger.logEvent("isWifiConnected: capabilities is NULL")
        }
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun setupImmersion() {
        // Content is drawn behind a transparent status bar, and the bar is marked light only
        // outside night mode, so day mode gets dark icons and night mode light ones.
        window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Wide viewport plus overview mode fit desktop-width pages to the screen, and the user
        // agent string presents the WebView to the server as a desktop browser.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // 增强兼容性
        settings.databaseEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.setSupportZoom(true)
        settings.setBuiltInZoomControls(true)
        settings.displayZoomControls = false
        // The argument is a percentage, so pages start at 2.4x; pinch zoom stays available while
        // the on-screen zoom buttons are hidden.
        webView.setInitialScale(240)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                DebugLogger.logEvent("WebView onPageFinished: $url")

                // After each finished page, the body and root margins are zeroed by script so the
                // content reaches the edges of the view.
                view?.evaluateJavascript("document.body.style.margin='0';document.documentElement.style.margin='0';", null)
            }

            // This callback only logs the error: no error page is shown and no retry happens.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                DebugLogger.logEvent("WebView Error ($errorCode): $description")
            }
        }
    }

    // 处理系统返回键
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        DebugLogger.logAction("onBackPressed in ManagementActivity")
        // Back first walks the WebView history; only at its start is MainActivity brought forward,
        // and this activity is not finished.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // 回到监视页
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startActivity(intent)
        }
    }
}
