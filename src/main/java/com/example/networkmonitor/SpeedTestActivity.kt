/*
 * Runs a two-phase throughput test and shows each phase's speed live in Mbit/s. Pressing GO first
 * runs ten parallel OkHttp downloads for 8 s, then one streamed upload for 8.5 s. Each phase owns
 * a 100 ms display timer and a one-shot finish timer that calls back into the click handler, which
 * chains download to upload. Pressing again during a test cancels the timers and every in-flight
 * call through the shared `activeCalls` list. The bottom navigation switches to the monitor or
 * management screens, and management also needs Wi-Fi and the DHCP gateway address.
 */
package com.example.networkmonitor

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

class SpeedTestActivity : AppCompatActivity() {
    /**
     * Read by OkHttp worker threads and Timer threads as well as the UI thread; clearing it makes
     * download read loops, upload writes and display tasks stop at their next check.
     */
    var isTesting: Boolean = false
    private var isInterrupted: Boolean = false
    var downloadTimer: java.util.Timer? = null
    /** The pending 8 s or 8.5 s finish of the running phase; a stop cancels it. */
    private var finishTimer: java.util.Timer? = null
    /**
     * Shared by every instance of this activity, so a recreated screen shows the last completed
     * results; `hasTested` becomes true only when both phases finish without a stop.
     */
    companion object {
        private var hasTested = false
        private var lastDownloadResult = "0.0"
        private var lastUploadResult = "0.0"
    }

    private var webView: WebView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds every call still waiting for a response so a stop can cancel them all; callbacks
     * remove their own call when they complete.
     */
    private val activeCalls = java.util.Collections.synchronizedList(mutableListOf<okhttp3.Call>())

    private val client = OkHttpClient.Builder()
        .dispatcher(okhttp3.Dispatcher().apply {
            // 显著提升每台主机的并发限制
            maxRequestsPerHost = 100
            maxRequests = 100
        })
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // 依次从网络、SIM 卡、系统区域获取国家代码
    private fun getDeviceCountryCode(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Upper-casing with `Locale.ROOT` keeps the result comparable with "CN" whatever the
        // device language is.
        var code = telephonyManager?.networkCountryIso?.uppercase(java.util.Locale.ROOT)

        if (code.isNullOrEmpty()) {
            code = telephonyManager?.simCountryIso?.uppercase(java.util.Locale.ROOT)
        }

        if (code.isNullOrEmpty()) {
            code = java.util.Locale.getDefault().country.uppercase(java.util.Locale.ROOT)
        }

        // If the network, the SIM and the locale all give nothing, the device is treated as being
        // in China, which selects the China-hosted test URLs.
        return if (code.isNullOrEmpty()) "CN" else code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DebugLogger.logEvent("SpeedTestActivity onCreate triggered")
        setContentView(R.layout.activity_speed_test)
        
        if (webView != null) {
            setupWebView()
        } else {
            Log.e("SpeedTest", "错误：XML布局中找不到 ID 为 webViewManagement 的 WebView")
        }
        
        val btnGo = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnStartSpeedTest)
        val tvDown = findViewById<TextView>(R.id.tvDownloadSpeed)
        val tvUp = findViewById<TextView>(R.id.tvUploadSpeed)
        val layoutUpload = findViewById<View>(R.id.layoutUpload)
        val cardSpacer = findViewById<View>(R.id.cardSpacer)
        
        val tvDeviceName = findViewById<TextView>(R.id.etDeviceName)
        val tvNetEnv = findViewById<TextView>(R.id.tvNetEnv)
        val ivNetTypeIcon = findViewById<ImageView>(R.id.ivNetTypeIcon)
        
        val receivedDevice = intent.getStringExtra("EXTRA_DEVICE_NAME") ?: ""
        val receivedEnv = intent.getStringExtra("EXTRA_NET_ENV") ?: ""
        // Any type other than the four matched below, including this default, hides the
        // network-type icon.
        val receivedNetType = intent.getStringExtra("EXTRA_NET_TYPE") ?: "DEFAULT"
        
        DebugLogger.logState("SpeedTestActivity onCreate - Device: '$receivedDevice', NetEnv: '$receivedEnv', NetType: '$receivedNetType'")

        tvDeviceName.text = receivedDevice
        tvNetEnv.text = receivedEnv
        tvDown.textSize = 62.5f
        tvUp.textSize = 62.5f

        when(receivedNetType) {
            "5G" -> { ivNetTypeIcon.setImageResource(R.drawable.icon_5g); ivNetTypeIcon.visibility = View.VISIBLE }
            "4G" -> { ivNetTypeIcon.setImageResource(R.drawable.icon_lte); ivNetTypeIcon.visibility = View.VISIBLE }
            "WIFI6" -> { ivNetTypeIcon.setImageResource(R.drawable.icon_wifi6); ivNetTypeIcon.visibility = View.VISIBLE }
            "WIFI7" -> { ivNetTypeIcon.setImageResource(R.drawable.icon_wifi7); ivNetTypeIcon.visibility = View.VISIBLE }
            else -> { ivNetTypeIcon.visibility = View.GONE }
        }

        // Restores the last finished test from the companion fields; on a first run both readouts
        // keep their layout values and the upload card stays hidden.
        if (hasTested) {
            tvDown.text = lastDownloadResult
            tvUp.text = lastUploadResult
            layoutUpload.visibility = View.VISIBLE
            cardSpacer.visibility = View.VISIBLE
        }

        setupNavigation()

        val primaryBlue = Color.parseColor("#007AFF")
        val grayEdge = Color.parseColor("#D1D1D6")

        // One button both starts and stops a test, and `isTesting` decides which of the two
        // happens.
        btnGo.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            
            // Stopping clears state and cancels work, the pending finish timer included, so a
            // stopped phase cannot end or advance a test started after it.
            if (isTesting) {
                isTesting = false
                isInterrupted = true
                downloadTimer?.cancel()
                downloadTimer = null
                finishTimer?.cancel()
                finishTimer = null
                // A synchronized list must be locked by hand while it is iterated, otherwise a
                // callback on another thread could remove a call during `forEach`.
                synchronized(activeCalls) {
                    activeCalls.forEach { it.cancel() }
                    activeCalls.clear()
                }
                btnGo.isEnabled = true
                btnGo.textSize = 40f
                btnGo.text = "GO"
                btnGo.strokeColor = ColorStateList.valueOf(primaryBlue)
                btnGo.setTextColor(primaryBlue)
                return@setOnClickListener
            }
            // Starting resets both readouts and hides the upload card until the download phase
            // ends.
            isTesting = true
            isInterrupted = false
            tvDown.text = "0.0"
            tvUp.text = "0.0"
            layoutUpload.visibility = View.GONE
            cardSpacer.visibility = View.GONE
            
            btnGo.textSize = 20f
            btnGo.setTextColor(Color.parseColor("#8E8E93"))
            btnGo.text = "Testing..."
            btnGo.strokeColor = ColorStateList.valueOf(grayEdge)
            
            // This callback runs on the finish Timer thread, so UI work is posted with
            // `runOnUiThread`; the `isTesting` check drops the upload phase if the user stopped
            // during the download.
            runProfessionalDownload(tvDown) {
                if (isTesting) {
                    runOnUiThread {
                        // The download readout at the moment the phase ends becomes the stored
                        // result.
                        lastDownloadResult = tvDown.text.toString()
                        layoutUpload.visibility = View.VISIBLE
                        cardSpacer.visibility = View.VISIBLE
                        btnGo.text = "Uploading..."
                        runProfessionalUpload(tvUp) {
                            runOnUiThread {
                                // A stop during the upload phase already reset the button, so this
                                // path must not store a result or set `hasTested`.
                                if (!isTesting) return@runOnUiThread
                                isTesting = false
                                lastUploadResult = tvUp.text.toString()
                                hasTested = true
                                
                                btnGo.textSize = 40f
                                btnGo.text = "GO"
                                btnGo.strokeColor = ColorStateList.valueOf(primaryBlue)
                                btnGo.setTextColor(primaryBlue)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setupNavigation() {
        val monitor = findViewById<LinearLayout?>(R.id.nav_monitor)
        val speed = findViewById<LinearLayout?>(R.id.nav_speed)
        val mng = findViewById<LinearLayout?>(R.id.nav_management)
        
        monitor?.setOnClickListener { v ->
            DebugLogger.logAction("nav_monitor clicked in SpeedTestActivity (Navigation)")
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Reorder-to-front brings an existing MainActivity forward instead of stacking a new
            // one, and the zero transition makes the switch instant.
            val intentMain = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            startActivity(intentMain)
            overridePendingTransition(0, 0)
        }

        speed?.setOnClickListener { v ->
            DebugLogger.logAction("nav_speed clicked in SpeedTestActivity (Navigation)")
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // 已经在 SpeedTestActivity，不需要跳转
        }
        
        mng?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Management needs Wi-Fi because the target address is read from the Wi-Fi DHCP lease.
            if (isWifiConnected()) {
                val intent = Intent(this, ManagementActivity::class.java)
                // Get gateway from Wifi Manager for accurate routing
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val dhcpInfo = wifiManager.dhcpInfo
                val gatewayIp = if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                    "${dhcpInfo.gateway and 0xff}." +
                        "${dhcpInfo.gateway shr 8 and 0xff}." +
                        "${dhcpInfo.gateway shr 16 and 0xff}." +
                        "${dhcpInfo.gateway shr 24 and 0xff}"
                } else {
                    "192.168.1.1" // Fallback
                }
                intent.putExtra("GATEWAY_URL", "http://$gatewayIp")
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                overridePendingTransition(0, 0)
            } else {
                Toast.makeText(this, "远程管理仅在 WiFi 连接时可用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupWebView() {
        DebugLogger.logEvent("setupWebView executed")
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true 
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        webView?.webViewClient = WebViewClient()
    }

    private fun handleIntent(intent: Intent?) {
        if (!isWifiConnected()) {
            Toast.makeText(this, "远程管理仅在 WiFi 连接时可用", Toast.LENGTH_SHORT).show()
            return
        }
        
        val gatewayUrl = intent?.getStringExtra("GATEWAY_URL") ?: "http://192.168.1.1"
        // Avoid repeated reloads if it's the same url
        if (webView?.url == null || !webView!!.url!!.contains(gatewayUrl.replace("http://","").replace("https://",""))) {
            webView?.loadUrl(gatewayUrl)
        }
    }

    /**
     * Returns false when there is no active network or no capabilities for it, and true only when
     * the active network reports Wi-Fi transport.
     */
    private fun isWifiConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Opens ten concurrent downloads and counts all received bytes in one shared counter. A
     * display task shows the running average, and after 8 s the finish task stops the read loops
     * and calls `onFinished` once, on the Timer thread.
     */
    private fun runProfessionalDownload(textView: TextView, onFinished: () -> Unit) {
        DebugLogger.logEvent("runProfessionalDownload (High Speed Mode) started")
        val totalBytes = AtomicLong(0)
        val startTime = System.currentTimeMillis()
        
        // Atomic flags to control loops
        val isRunning = AtomicBoolean(true)
        val isFinishedFlag = AtomicBoolean(false)
        
        val urls = listOf(
            "https://dldir1.qq.com/weixin/mac/WeChatMac.dmg",
            "https://mirrors.aliyun.com/centos/8/isos/x86_64/CentOS-8.5.2111-x86_64-dvd1.iso",
            "https://repo.huaweicloud.com/java/jdk/8u202-b08/jdk-8u202-linux-x64.tar.gz"
        )
        // Outside China all ten calls fetch the same 500,000,000-byte Cloudflare stream, which is
        // more than the 8 s phase is expected to read.
        val url = if (getDeviceCountryCode(this) == "CN") urls[0] else "https://speed.cloudflare.com/__down?bytes=500000000"

        for (i in 1..10) {
            // In China, `i % 3` for i = 1..10 gives four calls to the second URL and three each to
            // the third and first.
            val targetUrl = if (getDeviceCountryCode(this) == "CN") urls[i % urls.size] else url
            val request = Request.Builder()
                .url(targetUrl)
                .header("User-Agent", "Mozilla/5.0")
                .header("Cache-Control", "no-cache")
                .header("Connection", "keep-alive")
                .build()
            
            val call = client.newCall(request)
            activeCalls.add(call)
            
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) { 
                    activeCalls.remove(call)
                }
                // The body is read chunk by chunk and nothing is kept; only the byte count
                // matters.
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    activeCalls.remove(call)
                    response.body?.byteStream()?.let { inputStream ->
                        val buffer = ByteArray(131072) // 128KB chunk
                        var bytesRead: Int
                        try {
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                // 检查 isRunning 状态
                                if (!isRunning.get() || !isTesting) break
                                totalBytes.addAndGet(bytesRead.toLong())
                            }
                        } finally {
                            try { inputStream.close() } catch (e: Exception) {}
                            try { response.close() } catch (e: Exception) {}
                        }
                    }
                }
            })
        }

        downloadTimer = java.util.Timer()
        // Starts after 100 ms and repeats every 100 ms; inside the task `cancel()` stops only this
        // task.
        downloadTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                if (!isTesting || !isRunning.get()) { cancel(); return }
                val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                // Skips the first half second, when a small elapsed time would turn the first
                // chunks into an inflated figure.
                if (elapsed > 0.5) {
                    // Bits divided by 1024² per second: 10 MiB received after 2 s gives
                    // 10·1048576·8/1048576/2 = 40.0.
                    val speed = (totalBytes.get() * 8.0 / 1024.0 / 1024.0) / elapsed
                    val speedText = String.format("%.1f", speed)
                    runOnUiThread { textView.text = speedText }
                }
            }
        }, 100, 100)

        finishTimer = java.util.Timer()
        finishTimer?.schedule(object : java.util.TimerTask() {
            override fun run() { 
                // `compareAndSet` makes `onFinished` run at most once for this phase.
                if (isFinishedFlag.compareAndSet(false, true)) {
                    isRunning.set(false) // 立即阻断所有同步下载循环
                    downloadTimer?.cancel()
                    onFinished() 
                }
            }
        }, 8000)
    }

    /**
     * Streams random data in one POST for up to 8.5 s. A 100 ms task ramps the readout during the
     * first 1.5 s, then measures from a baseline taken at that point, and the finish task calls
     * `onFinished` once at 8.5 s.
     */
    private fun runProfessionalUpload(textView: TextView, onFinished: () -> Unit) {
        DebugLogger.logEvent("runProfessionalUpload (Baseline Integral Mode) started")
        
        val startTime = System.currentTimeMillis()
        val isRunning = AtomicBoolean(true)
        val isFinishedFlag = AtomicBoolean(false)
        
        // Only the display task reads and writes this and the baseline variables, so they are
        // confined to the single Timer thread.
        var smoothedDisplaySpeed = 0.0
        
        // 算法核心：基准点机制 + 累计上传量
        val uploadedBytes = AtomicLong(0)
        // -1 marks "baseline not yet taken"; the first tick after 1.5 s replaces both values.
        var baselineTime = -1L
        var baselineBytes = -1L

        val url = if (getDeviceCountryCode(this) == "CN") "https://help.aliyun.com/upload/post" else "https://speed.cloudflare.com/__up"
        // `contentLength` is not overridden, so OkHttp sends the body without a preset length and
        // writing continues until the loop below exits.
        val requestBody = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(32768) // 32KB，平衡发送频率与 CPU 占用
                // Any write failure, such as the one a cancelled call produces, clears
                // `isRunning`, which also stops the display task on its next tick.
                try {
                    while (isRunning.get() && isTesting) {
                        Random().nextBytes(buffer)
                        sink.write(buffer)
                        // Counts bytes handed to the sink, which includes data still buffered and
                        // not yet sent.
                        uploadedBytes.addAndGet(buffer.size.toLong())
                        // Ends the body at 8.5 s, the same moment the finish timer fires.
                        if (System.currentTimeMillis() - startTime > 8500) break
                    }
                } catch (e: Exception) { isRunning.set(false) }
            }
        }

        val timer = java.util.Timer()
        timer.schedule(object : java.util.TimerTask() {
            override fun run() {
                // A stop does not cancel this Timer directly; the task cancels itself here once
                // `isTesting` or `isRunning` is false.
                if (!isTesting || !isRunning.get()) { cancel(); return }
                val now = System.currentTimeMillis()
                val startupElapsed = now - startTime
                
                if (startupElapsed < 1500) {
                    // During the first 1.5 s the readout eases 10% of the way toward 20 on each
                    // tick (2.0, 3.8, 5.42, ...), whatever the byte count is.
                    smoothedDisplaySpeed += (20.0 - smoothedDisplaySpeed) * 0.1
                } else {
                    // 1.5s 后记录基准点并开始采样
                    if (baselineTime == -1L) {
                        // Taking the baseline after start-up leaves connection setup and the early
                        // send-buffer fill out of the average.
                        baselineTime = now
                        baselineBytes = uploadedBytes.get()
                        DebugLogger.logState("Baseline Captured: Time=$baselineTime, Bytes=$baselineBytes")
                    }
                    
                    val totalElapsed = (now - baselineTime) / 1000.0
                    // The first tick after the baseline has almost zero elapsed time; waiting past
                    // 0.1 s avoids dividing by it.
                    if (totalElapsed > 0.1) {
                        // Same Mbit/s unit as the download phase, counting only bytes written
                        // since the baseline.
                        val totalUploaded = (uploadedBytes.get() - baselineBytes) * 8.0 / 1024.0 / 1024.0
                        val trueAverageSpeed = totalUploaded / totalElapsed
                        
                        DebugLogger.logState("Integral Sample: Accurate=$trueAverageSpeed, Smoothed=$smoothedDisplaySpeed")
                        // The readout moves 20% toward the measured average on each tick: shown 15
                        // and measured 40 gives 15 + 25·0.2 = 20.
                        smoothedDisplaySpeed += (trueAverageSpeed - smoothedDisplaySpeed) * 0.2
                    }
                }
                
                // Runs on every tick, including ticks with no new sample, so the readout always
                // shows the current smoothed value.
                runOnUiThread { textView.text = String.format("%.1f", smoothedDisplaySpeed) }
            }
        }, 100, 100)

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0")
            .post(requestBody)
            .build()
        
        val call = client.newCall(request)
        activeCalls.add(call)
        
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) { 
                activeCalls.remove(call)
                // A failure freezes the readout at its last value; the phase still ends through
                // the 8.5 s finish timer.
                isRunning.set(false)
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) { 
                activeCalls.remove(call)
                response.close()
                // The server answering ends the display updates too, but the phase result is still
                // taken when the finish timer fires.
                isRunning.set(false)
            }
        })

        finishTimer = java.util.Timer()
        // This replaces the download phase's finish timer in the field, so a stop during upload
        // cancels this one.
        finishTimer?.schedule(object : java.util.TimerTask() {
            override fun run() { 
                // Cancels the display Timer's thread before reporting, so the value shown when
                // `onFinished` reads it no longer changes.
                if (isFinishedFlag.compareAndSet(false, true)) {
                    isRunning.set(false)
                    timer.cancel()
                    onFinished()
                }
            }
        }, 8500)
    }
}
