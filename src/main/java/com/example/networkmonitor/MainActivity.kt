/*
 * Runs a two-target ping monitor screen. It shows the active Wi-Fi or cellular network and
 * prefills a gateway, a second host and a device name. It then pings both targets once a second
 * and grades the second target's results into a connection state. startMonitoring resolves the
 * typed hosts on a thread, then starts a scheduler whose doPingStep pings both hosts in parallel
 * and posts the results to the main thread, where PingStats, updateStatusLogic and the views are
 * updated. isMonitoring is shared by all of these: it blocks refreshes of the network line and
 * drops results that arrive after a stop. Preferences keep the inputs, per-network names and the
 * last network for other screens, and the second target's log can be exported as a text report.
 */
package com.example.networkmonitor

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellIdentityNr
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    /**
     * Running totals for one target. sent counts every step, lost counts null results, and min,
     * max, total and count cover only replies under 5000 ms. A reply of 5000 ms or more is sent
     * but neither lost nor averaged, so sent can exceed lost plus count.
     */
    class PingStats {
        var sent = 0; var lost = 0; var min = 0.0; var max = 0.0; var total = 0.0; var count = 0
        fun update(res: Double?) {
            sent++; if (res == null) lost++ else if (res < 5000) {
                // count == 0 makes the first reply set min, because min starts at 0.0 and would
                // otherwise never drop. Replies of 12.0 then 8.5 give min 8.5, max 12.0, total
                // 20.5 and count 2.
                if (count == 0 || res < min) min = res
                if (res > max) max = res
                total += res; count++
            }
        }
        fun reset() { sent = 0; lost = 0; min = 0.0; max = 0.0; total = 0.0; count = 0 }
    }

    /**
     * Elapsed time frozen by stopMonitoring, so refreshUI can keep showing the final duration
     * after the live clock stops.
     */
    private var finalDuration = 0L
    private val ip1Data = PingStats(); private val ip2Data = PingStats()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so Wi-Fi and telephony queries from back-to-back refreshes run one after
     * another instead of overlapping.
     */
    private val netExecutor = Executors.newSingleThreadExecutor()
    /**
     * The gateway as an http URL, set during Wi-Fi refreshes.
     */
    private var currentGatewayIp: String? = null

    /**
     * Counts of consecutive replies and consecutive timeouts on the second target. A result of one
     * kind resets the other to zero, and updateStatusLogic compares them with its thresholds.
     */
    private var consecutivePass = 0
    private var consecutiveLoss = 0
    /**
     * Network label passed to the speed test screen and stored in preferences: DEFAULT, WIFI6,
     * WIFI7, 4G or 5G.
     */
    private var currentNetTypeForSpeedTest = "DEFAULT"
    private var isEnglish = false

    private var isMonitoring = false
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Null when the tone generator cannot be created, so every tone call goes through ?. and a
     * try.
     */
    private var toneGen: ToneGenerator? = try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) } catch (e: Exception) { null }

    /**
     * Ping-style lines for the second target only, one per step. They are cleared on each start
     * and written out by openTxtFile.
     */
    private val detailedIp2Log = mutableListOf<String>()

    /**
     * Addresses actually pinged, filled by the resolver thread in startMonitoring. An unresolvable
     * host keeps its typed text.
     */
    private var resolvedIp1 = ""
    private var resolvedIp2 = ""
    /**
     * Second target as shown on its card while monitoring, either a bare address or
     * "name(address)".
     */
    private var displayTarget2 = ""

    private var lastSsid = ""
    /** The active network at the last refresh; a callback on the same network keeps the typed inputs. */
    private var lastNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True until the first run starts. Until then the status reads Idle and the cards stay grey.
     */
    private var isFirstLaunch = true

    /**
     * States of the second target's connection. ST_INIT lasts until enough results have arrived,
     * and updateStatusLogic moves between the other three.
     */
    private val ST_INIT = 0
    private val ST_NORMAL = 1
    private val ST_WAVE = 2
    private val ST_DEAD = 3

    private var currentNetState = ST_INIT
    /**
     * elapsedRealtime at start. This clock keeps counting during deep sleep and ignores wall-clock
     * changes, so the timer stays correct.
     */
    private var startRealTime = 0L

    /**
     * Restores the inputs saved by savePrefs from the "net_mon" store. When no second target has
     * been saved yet, it picks a country-based default host.
     */
    private fun loadPrefs() {
        DebugLogger.logEvent("loadPrefs executed")
        val prefs = getSharedPreferences("net_mon", Context.MODE_PRIVATE)
        findViewById<EditText>(R.id.etDeviceName).setText(prefs.getString("deviceName", ""))
        findViewById<EditText>(R.id.etGatewayIp).setText(prefs.getString("ip1", "192.168.1.1"))
        val ip2 = prefs.getString("ip2", null)
        if (ip2 == null) {
            val countryCode = getDeviceCountryCode(this)
            val defaultIp2 = if (countryCode == "CN") "baidu.com" else "google.com"
            findViewById<EditText>(R.id.etExternalIp).setText(defaultIp2)
        } else {
            findViewById<EditText>(R.id.etExternalIp).setText(ip2)
        }
        findViewById<EditText>(R.id.etTotalCount).setText(prefs.getString("count", "5"))
        isEnglish = prefs.getBoolean("isEng", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.logEvent("MainActivity onCreate triggered. App started.")
        // setupIcons must run before the touch listener below, which hit-tests the config title's
        // left drawable.
        setContentView(R.layout.activity_main); setupIcons(); checkAndRequestPermissions()

        // These first status bar settings are replaced a few lines below according to night mode.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = Color.WHITE

        val tvConfigTitle = findViewById<TextView>(R.id.tvConfigTitle)
        val tvNetDetail = findViewById<TextView>(R.id.tvNetDetail)
        val gDelay = findViewById<TextView>(R.id.g_delay); val eDelay = findViewById<TextView>(R.id.e_delay)

        findViewById<ImageView>(R.id.ivEncourage)?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            showDonateDialog()
        }

        // Restores whether the detail line and both delay lines are shown. They are hidden with
        // INVISIBLE rather than GONE, so the layout does not shift when they are toggled.
        val isShowDetails = getSharedPreferences("net_mon", Context.MODE_PRIVATE).getBoolean("showDetails", false)
        val visibility = if (isShowDetails) View.VISIBLE else View.INVISIBLE
        tvNetDetail.visibility = visibility
        gDelay.visibility = visibility
        eDelay.visibility = visibility

        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        if (isNightMode) {
            window.statusBarColor = Color.BLACK
            insetsController.isAppearanceLightStatusBars = false
        } else {
            window.statusBarColor = Color.WHITE
            insetsController.isAppearanceLightStatusBars = true
        }

        findViewById<EditText>(R.id.etDeviceName).apply {
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }

        // Only a release inside the left icon's area toggles the details. For example, with start
        // padding 16, icon width 48 and drawable padding 8, a release at x 72 or less toggles.
        // Other touches return false and are handled as usual.
        tvConfigTitle.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val drawableLeft = tvConfigTitle.compoundDrawables[0]
                if (drawableLeft != null) {
                    val drawableWidth = drawableLeft.bounds.width()
                    if (event.x <= tvConfigTitle.paddingStart + drawableWidth + tvConfigTitle.compoundDrawablePadding) {
                        DebugLogger.logAction("Config title icon touched, toggling details visibility")
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        val newVisibility = if (tvNetDetail.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                        tvNetDetail.visibility = newVisibility
                        gDelay.visibility = newVisibility
                        eDelay.visibility = newVisibility
                        // Stored so onCreate restores the same visibility the next time the screen
                        // opens.
                        getSharedPreferences("net_mon", Context.MODE_PRIVATE).edit()
                            .putBoolean("showDetails", newVisibility == View.VISIBLE).apply()
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }

        // loadPrefs must come first, since updateLanguageUI and updateNetworkEnvDisplay refresh
        // over the restored values and read isEnglish.
        loadPrefs(); updateLanguageUI(); initNetworkListener(); updateNetworkEnvDisplay()

        findViewById<Button>(R.id.btnAction).setOnClickListener {
            DebugLogger.logAction("btnAction (Start/Stop) clicked. Current isMonitoring: $isMonitoring")
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Starting needs no confirmation, but stopping goes through a dialog.
            if (isMonitoring) showStopConfirmDialog() else startMonitoring()
        }

        findViewById<TextView>(R.id.tvLangSwitch).setOnClickListener {
            DebugLogger.logAction("Language switch clicked")
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            isEnglish = !isEnglish
            saveLanguagePref()
            updateLanguageUI()
        }

        findViewById<Button>(R.id.btnExport).setOnClickListener {
            DebugLogger.logAction("btnExport clicked")
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            openTxtFile()
        }

        findViewById<View>(R.id.nav_monitor).setOnClickListener {
            DebugLogger.logAction("nav_monitor clicked in MainActivity")
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }

        findViewById<View>(R.id.nav_speed).setOnClickListener {
            DebugLogger.logAction("nav_speed clicked in MainActivity")
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, SpeedTestActivity::class.java)

            val tvNetEnvText = findViewById<TextView>(R.id.tvNetEnv).text.toString()
            // Removes the connected prefix in either language, so the speed screen receives only
            // text such as "WiFi (name)".
            val cleanNetEnv = tvNetEnvText.replace("当前已连接: ", "").replace("Connected: ", "").trim()

            intent.putExtra("EXTRA_NET_TYPE", currentNetTypeForSpeedTest)
            intent.putExtra("EXTRA_DEVICE_NAME", findViewById<EditText>(R.id.etDeviceName).text.toString())
            intent.putExtra("EXTRA_NET_ENV", cleanNetEnv)
            startActivity(intent)

            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }

        findViewById<LinearLayout>(R.id.nav_management).setOnClickListener {
            DebugLogger.logAction("nav_management clicked. WiFi_Connected: ${isWifiConnected()}, Gateway: $currentGatewayIp")
            if (isWifiConnected()) {
                val intent = Intent(this, ManagementActivity::class.java)

                val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                val dhcpInfo = wm.dhcpInfo
                // The DHCP gateway is a little-endian int; the decoding is the same as in intToIp.
                // A missing or zero gateway falls back to 192.168.1.1.
                val gatewayAddress = if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                    val gatewayIp = dhcpInfo.gateway
                    "${gatewayIp and 0xff}.${gatewayIp shr 8 and 0xff}.${gatewayIp shr 16 and 0xff}.${gatewayIp shr 24 and 0xff}"
                } else {
                    "192.168.1.1"
                }

                intent.putExtra("GATEWAY_URL", "http://$gatewayAddress")
                startActivity(intent)
                @Suppress("DEPRECATION")
                overridePendingTransition(0, 0)
            } else {
                Toast.makeText(this, "远程管理仅在 Wi-Fi 连接时可用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the donate dialog at 85% of the screen width; a 1080 px wide screen gives 918 px. A
     * long press on its image saves the image to the gallery.
     */
    private fun showDonateDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_donate, null)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        // 显示后再设置宽度
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 长按保存图片
        val ivQr = dialogView.findViewById<ImageView>(R.id.ivWechatQr)

        ivQr.setOnLongClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            saveImageToGallery(ivQr)
            true
        }
    }

    private fun saveImageToGallery(imageView: ImageView) {

        // Returns without doing anything when the image view has no drawable. The cast below
        // expects a bitmap-backed drawable.
        val drawable = imageView.drawable ?: return

        val bitmap = (drawable as BitmapDrawable).bitmap

        val contentValues = ContentValues().apply {

            put(MediaStore.Images.Media.DISPLAY_NAME,
                "Donate_WeChat_QR_${System.currentTimeMillis()}.jpg")

            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

            // RELATIVE_PATH exists only from API 29, so older devices save to the default images
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/NetworkMonitor")
            }
        }

        try {

            // insert returns null when it fails, which leads to the failure toast below; one that
            // is refused, such as without storage permission before API 29, throws to the catch.
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            uri?.let {

                val outputStream = contentResolver.openOutputStream(it)

                if (outputStream != null) {
                    // use closes the stream even when compress throws. Quality 100 keeps the image
                    // at full JPEG quality.
                    outputStream.use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    }

                    Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
                }

            } ?: run {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {

            e.printStackTrace()
            Toast.makeText(this, "保存出错: ${e.message}", Toast.LENGTH_SHORT).show()

        }
    }
    /**
     * Registers one callback for the lifetime of the screen. It is kept in networkCallback so
     * onDestroy can unregister it.
     */
    private fun initNetworkListener() {
        DebugLogger.logEvent("initNetworkListener registered")
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            object : ConnectivityManager.NetworkCallback() {
                // Callbacks can arrive off the main thread, so the refresh is posted. The request
                // is empty, so any network change triggers it; one on the network already shown
                // keeps the typed gateway and name.
                private fun onStateChanged() {
                    // prefill is true only when the active network differs from the one recorded
                    // at the last refresh. A capability change on the same network passes false.
                    mainHandler.post { updateNetworkEnvDisplay(prefill = cm.activeNetwork != lastNetwork) }
                }
                override fun onAvailable(network: Network) = onStateChanged()
                override fun onLost(network: Network) = onStateChanged()
                override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) = onStateChanged()
            }.also { networkCallback = it }
        )
    }

    /**
     * Picks a device name from the first non-empty source: the global device name setting, then
     * the bluetooth_name secure setting, then the Bluetooth adapter name, then the model. Errors
     * reading the adapter, such as a missing Bluetooth permission, are ignored and the model is
     * used.
     */
    private fun getAboutPhoneName(): String {
        val selfName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        if (!selfName.isNullOrEmpty()) return selfName

        val bluetoothName = Settings.Secure.getString(contentResolver, "bluetooth_name")
        if (!bluetoothName.isNullOrEmpty()) return bluetoothName

        try {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val defaultAdapterName = bluetoothManager.adapter?.name
            if (!defaultAdapterName.isNullOrEmpty()) return defaultAdapterName
        } catch (e: Exception) {}

        return Build.MODEL
    }

    /**
     * Takes the first six hex digits of the BSSID, uppercased after the colons are removed, and
     * looks them up in the table. For example, "aa:bb:cc:11:22:33" gives "AABBCC", which is not
     * listed, so the result is "Wi-Fi". A blank BSSID or the all-zero placeholder also returns
     * "Wi-Fi".
     */
    private fun getRouterBrand(bssid: String?): String {
        if (bssid.isNullOrBlank() || bssid == "02:00:00:00:00:00") return "Wi-Fi"
        val ouiStr = bssid.replace(":", "").substring(0, 6).uppercase(Locale.ENGLISH)

        return when (ouiStr) {
            "78F124", "B0D59D", "CC32E5" -> "HUAWEI"
            "0050BA", "AC9232", "FC3497" -> "ASUS"
            "8C34FD", "B09575", "BC3F8F", "D80D17" -> "TP-LINK"
            "28D244", "64644A", "D461FE" -> "Xiaomi"
            "00E04C" -> "Realtek"
            "E4AA5D", "70AF6A" -> "Linksys"
            "98A942", "FC3FFC", "D842F7" -> "Tozed"

            else -> "Wi-Fi"
        }
    }

    private fun getWifiMode(wifiInfo: WifiInfo): String {
        // wifiStandard exists only from API 30. Earlier devices get the generic "802.11", and
        // unlisted standards give "Unknown".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val standard = wifiInfo.wifiStandard
            when {
                standard == ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                standard == ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
                standard == ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                standard == ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
                else -> "Unknown"
            }
        } else {
            "802.11"
        }
    }
    /**
     * Converts a frequency in MHz to a channel number using 5 MHz spacing. For example, 2437 gives
     * (25 / 5) + 1 = 6, and 5180 gives (10 / 5) + 34 = 36. Anything outside both ranges gives the
     * "unknown" text.
     */
    private fun getChannelByFrequency(freq: Int): String {
        return when (freq) {
            // 2.4G 频段; channel 14 sits 12 MHz above channel 13, off the 5 MHz grid
            2484 -> "14"
            in 2412..2484 -> ((freq - 2412) / 5 + 1).toString()
            // 5G 频段
            in 5170..5825 -> ((freq - 5170) / 5 + 34).toString()
            else -> "未知"
        }
    }

    /**
     * Refreshes the network line, the detail line and, when [prefill] is set, the prefilled
     * gateway and device name. It is skipped while monitoring so the targets and name in use are
     * not overwritten. Capabilities are read here, Wi-Fi and telephony queries run on netExecutor,
     * and every view change is posted back to the main thread.
     */
    private fun updateNetworkEnvDisplay(prefill: Boolean = true) {
        DebugLogger.logState("updateNetworkEnvDisplay executed")
        // Returns while monitoring, so the inputs and the network line stay as they were when the
        // run began.
        if (isMonitoring) return
        val tvNetEnv = findViewById<TextView>(R.id.tvNetEnv) ?: return
        val tvNetDetail = findViewById<TextView>(R.id.tvNetDetail) ?: return
        val etDeviceName = findViewById<EditText>(R.id.etDeviceName) ?: return
        val etGatewayIp = findViewById<EditText>(R.id.etGatewayIp) ?: return
        val etExternalIp = findViewById<EditText>(R.id.etExternalIp) ?: return

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Capture current network capabilities on the main thread
        val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        // Recorded here so the network callback can tell whether a later change is on this same
        // network.
        lastNetwork = cm.activeNetwork

        if (networkCapabilities == null) {
            tvNetEnv.text = t("未连接到网络", "Not Connected")
            tvNetEnv.setTextColor(Color.RED)
            tvNetDetail.text = ""

            // With no network, the name and gateway are overwritten regardless of prefill, and the
            // gateway becomes 1.1.1.1.
            etDeviceName.setText(getAboutPhoneName())
            etGatewayIp.setText("1.1.1.1")

            // The "NetMonPrefs" store is separate from "net_mon". It holds the last name, network
            // and type, and this file only writes it.
            getSharedPreferences("NetMonPrefs", Context.MODE_PRIVATE).edit {
                putString("last_device_name", etDeviceName.text.toString())
                putString("last_net_env", tvNetEnv.text.toString())
                putString("last_net_type", "DEFAULT")
            }
            return
        }

        tvNetEnv.setTextColor(Color.parseColor("#007AFF"))
        tvNetDetail.setTextColor(Color.parseColor("#007AFF"))

        // Run system calls in background thread
        netExecutor.execute {
            try {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {

                    val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    val wifiInfo = wm.connectionInfo
                    val bssid = wifiInfo.bssid ?: ""
                    // The system reports the SSID in double quotes, so they are removed before
                    // display.
                    val ssid = wifiInfo.ssid.replace("\"", "")
                    lastSsid = ssid

                    val dhcpInfo = wm.dhcpInfo
                    val actualGateway = if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                        intToIp(dhcpInfo.gateway)
                    } else {
                        "192.168.1.1"
                    }
                    currentGatewayIp = "http://$actualGateway"

                    // Names are keyed by BSSID and written by startMonitoring, so each router
                    // brings back the name last used with it.
                    val prefs = getSharedPreferences("bssid_names", Context.MODE_PRIVATE)
                    val savedName = prefs.getString(bssid, "")

                    val defaultExternalIp = if (getDeviceCountryCode(this) == "CN") {
                        "baidu.com"
                    } else {
                        "google.com"
                    }

                    // Fills an empty second target as early as possible, before the longer view
                    // update posted next.
                    mainHandler.post {
                        if (etExternalIp.text.isBlank()) {
                            etExternalIp.setText(defaultExternalIp)
                        }
                    }

                    mainHandler.post {

                        val baseText = t("当前已连接", "Connected") + ": WiFi (${ssid})"

                        // Two trailing spaces: the first separates the text from the icon, and the
                        // span below replaces the second. With a 20-character baseText, the span
                        // covers index 21 to 22, which is the last space.
                        val builder = SpannableString("$baseText  ")

                        // Only Wi-Fi 7 and Wi-Fi 6 have icons. Zero means no icon and also selects
                        // DEFAULT for the speed test label below.
                        val iconRes = when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                                when (wifiInfo.wifiStandard) {
                                    ScanResult.WIFI_STANDARD_11BE -> R.drawable.icon_wifi7   // Wi-Fi 7 / EHT
                                    ScanResult.WIFI_STANDARD_11AX -> R.drawable.icon_wifi6   // Wi-Fi 6 / HE
                                    else -> 0
                                }
                            }
                            else -> {
                                0
                            }
                        }

                        if (iconRes != 0) {

                            val drawable = ContextCompat.getDrawable(this, iconRes)!!
                            // The icon is 90% of the line height and keeps its aspect ratio. A 40
                            // px line gives a 36 px tall icon, and a 2:1 icon becomes 72 px wide.
                            val iconHeight = (tvNetEnv.lineHeight * 0.9).toInt()

                            val aspectRatio =
                                drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()

                            drawable.setBounds(
                                0,
                                0,
                                (iconHeight * aspectRatio).toInt(),
                                iconHeight
                            )

                            // ALIGN_CENTER was added in API 29, so older versions align the icon
                            // to the baseline.
                            val span = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER)
                            } else {
                                ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
                            }

                            builder.setSpan(
                                span,
                                baseText.length + 1,
                                baseText.length + 2,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        tvNetEnv.text = builder

                        val plainNetEnv = "WiFi (${ssid})"
                        // This write uses the type from the previous refresh, because
                        // currentNetTypeForSpeedTest is only updated further down. The write after
                        // that update stores the new value.
                        getSharedPreferences("NetMonPrefs", Context.MODE_PRIVATE).edit {
                            putString("last_device_name", etDeviceName.text.toString())
                            putString("last_net_env", plainNetEnv)
                            putString("last_net_type", currentNetTypeForSpeedTest)
                        }

                        // Without prefill, the gateway and name the user typed on this network are
                        // kept. The second target is filled only when it is empty.
                        if (prefill) etGatewayIp.setText(actualGateway)

                        if (etExternalIp.text.isBlank()) {
                            etExternalIp.setText(defaultExternalIp)
                        }

                        // A name saved for this BSSID takes priority. Without one, a name is built
                        // from the router brand in the current language.
                        if (prefill && savedName.isNullOrEmpty()) {
                            val brand = getRouterBrand(bssid)
                            val defaultName = t("我的 $brand 路由器", "My $brand Router")
                            etDeviceName.setText(defaultName)
                        } else if (prefill) {
                            etDeviceName.setText(savedName)
                        }

                        val freq = wifiInfo.frequency
                        // Frequencies above 4000 MHz are labeled 5G and everything else 2.4G. The
                        // detail line reads, for example, "5G Wi-Fi 6 CH:36 RSSI:-55dBm 866Mbps".
                        val band = if (freq > 4000) "5G" else "2.4G"
                        val mode = getWifiMode(wifiInfo)
                        val channel = getChannelByFrequency(freq)

                        tvNetDetail.text = "$band $mode CH:$channel RSSI:${wifiInfo.rssi}dBm ${wifiInfo.linkSpeed}Mbps"
                        currentNetTypeForSpeedTest = when (iconRes) {
                            R.drawable.icon_wifi7 -> "WIFI7"
                            R.drawable.icon_wifi6 -> "WIFI6"
                            else -> "DEFAULT"
                        }
                        getSharedPreferences("NetMonPrefs", Context.MODE_PRIVATE).edit {
                            putString("last_device_name", etDeviceName.text.toString())
                            putString("last_net_env", tvNetEnv.text.toString())
                            putString("last_net_type", currentNetTypeForSpeedTest) // 状态写入
                        }
                    }

                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                    // Only LTE and NR get their own labels; every other data type is shown as
                    // "3G/2G".
                    val netType = when (@Suppress("DEPRECATION") tm.dataNetworkType) {
                        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                        TelephonyManager.NETWORK_TYPE_NR -> "5G"
                        else -> "3G/2G"
                    }

                    val rawOperator = tm.networkOperatorName ?: "Cellular"
                    var rsrpStr = ""
                    var bandStr = ""

                    try {
                        val cellInfos = tm.allCellInfo
                        // Only the first entry of the cell list is read. Reading it needs location
                        // permission, and any failure leaves the band and signal text empty.
                        if (!cellInfos.isNullOrEmpty()) {
                            val cell = cellInfos[0]
                            if (cell is CellInfoLte) {
                                val cs = cell.cellSignalStrength; val ci = cell.cellIdentity
                                val rsrp = cs.rsrp
                                val rssnr = cs.rssnr
                                // An unavailable value, or one below -200, becomes 0.0. Values
                                // above 40 are divided by 4, so 60 is shown as 15.0, and values
                                // from -200 to 40 are shown as they are.
                                val sinr = if (rssnr == CellInfo.UNAVAILABLE || rssnr < -200) 0.0 else if (rssnr > 40) rssnr / 4.0 else rssnr.toDouble()
                                rsrpStr = " RSRP:${rsrp}dBm SINR:${"%.1f".format(sinr)}dB"
                                val earfcn = ci.earfcn
                                // Listed EARFCN ranges map to band labels. Any other value is
                                // shown as "Band:" followed by the number.
                                val band = when (earfcn) {
                                    in 0..599 -> "B1"; in 1200..1949 -> "B3"; in 2750..3449 -> "B7"; in 6150..6449 -> "B20"; else -> "Band:$earfcn"
                                }
                                bandStr = " $band"
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr) {
                                val cs = cell.cellSignalStrength as CellSignalStrengthNr
                                val ssrsrp = cs.ssRsrp
                                val sssinr = cs.ssSinr
                                // An unavailable value, or one at or below -23, is shown as 0.0.
                                // The NR ranges below map to labels in the same way as the LTE
                                // ones.
                                val sinr = if (sssinr == CellInfo.UNAVAILABLE || sssinr <= -23) 0.0 else sssinr.toDouble()
                                rsrpStr = " RSRP:${ssrsrp}dBm SINR:${"%.1f".format(sinr)}dB"
                                val ci = cell.cellIdentity as CellIdentityNr
                                val nrarfcn = ci.nrarfcn
                                val band = when (nrarfcn) {
                                    in 151600..160600 -> "n28"; in 361000..376000 -> "n3"; in 499200..537999 -> "n41"; in 627000..647400 -> "n78"; else -> "Band:$nrarfcn"
                                }
                                bandStr = " $band"
                            }
                        }
                    } catch (e: Exception) {}

                    val prefs = getSharedPreferences("net_mon", Context.MODE_PRIVATE)
                    val savedCellularName = prefs.getString("custom_cellular_name", "")

                    mainHandler.post {
                        val baseText = t("当前已连接", "Connected") + ": " + t("移动数据", "Cellular") + " "
                        val builder = SpannableString("$baseText  ")
                        val iconRes = if (netType == "5G") R.drawable.icon_5g else R.drawable.icon_lte
                        val drawable = ContextCompat.getDrawable(this, iconRes)!!
                        val lineH = tvNetEnv.lineHeight
                        // The cellular icon is drawn 1.5 line heights wide and one line high,
                        // aligned to the bottom of the line.
                        drawable.setBounds(0, 0, (lineH * 1.5).toInt(), lineH)
                        builder.setSpan(ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), baseText.length + 1, baseText.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        tvNetEnv.text = builder
                        tvNetDetail.text = "$rawOperator $netType$bandStr$rsrpStr"

                        // 移动数据强制网关地址
                        if (prefill) etGatewayIp.setText("1.1.1.1")

                        // A name saved from an earlier cellular run takes priority. Without one,
                        // the phone's own name is used.
                        if (prefill && savedCellularName.isNullOrEmpty()) {
                            etDeviceName.setText(getAboutPhoneName())
                        } else if (prefill) {
                            etDeviceName.setText(savedCellularName)
                        }

                        val defaultExternalIp = if (getDeviceCountryCode(this) == "CN") {
                            "baidu.com"
                        } else {
                            "google.com"
                        }

                        if (etExternalIp.text.isBlank()) {
                            etExternalIp.setText(defaultExternalIp)
                        }

                        // Any cellular type other than 5G, including 3G/2G, is passed to the speed
                        // test as 4G.
                        currentNetTypeForSpeedTest = if (netType == "5G") "5G" else "4G"
                        getSharedPreferences("NetMonPrefs", Context.MODE_PRIVATE).edit {
                            putString("last_device_name", etDeviceName.text.toString())
                            putString("last_net_env", tvNetEnv.text.toString())
                            putString("last_net_type", currentNetTypeForSpeedTest) // 状态写入
                        }
                    }
                }
            } catch (e: Exception) {

            }
        }
    }
    /**
     * Saves the typed name for the current network, freezes the inputs and resets every counter.
     * It then resolves both targets on a thread and only starts the ping loop after resolution, so
     * doPingStep never pings unresolved addresses.
     */
    private fun startMonitoring() {
        DebugLogger.logEvent("startMonitoring executed")
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(activeNetwork)
        val deviceNameFromEtxt = findViewById<EditText>(R.id.etDeviceName).text.toString()

        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                val wifiInfo = wm.connectionInfo
                val bssid = wifiInfo.bssid

                // An empty BSSID, for example one the system withheld, stores no name for this
                // router.
                if (!bssid.isNullOrEmpty()) {
                    val prefs = getSharedPreferences("bssid_names", Context.MODE_PRIVATE)
                    prefs.edit { putString(bssid, deviceNameFromEtxt) }
                }
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {

                val prefs = getSharedPreferences("net_mon", Context.MODE_PRIVATE)
                prefs.edit { putString("custom_cellular_name", deviceNameFromEtxt) }
            }
        }

        savePrefs()
        // isMonitoring is set before any refresh, so updateNetworkEnvDisplay stops touching the
        // now-disabled inputs.
        toggleInputs(false); isMonitoring = true
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isFirstLaunch = false; ip1Data.reset(); ip2Data.reset(); detailedIp2Log.clear(); consecutivePass = 0; consecutiveLoss = 0; currentNetState = ST_INIT; startRealTime = SystemClock.elapsedRealtime()
        findViewById<Button>(R.id.btnExport).visibility = View.GONE

        // DNS lookups block and the platform forbids network access on the main thread, so
        // resolution runs on a plain thread.
        Thread {
            val rawT1 = findViewById<EditText>(R.id.etGatewayIp).text.toString()
            val rawT2 = findViewById<EditText>(R.id.etExternalIp).text.toString()
            try { val ip = InetAddress.getByName(rawT1).hostAddress; if(ip != null) resolvedIp1 = ip else resolvedIp1 = rawT1 } catch(e:Exception){ resolvedIp1 = rawT1 }
            try { val ip = InetAddress.getByName(rawT2).hostAddress; if(ip != null) resolvedIp2 = ip else resolvedIp2 = rawT2 } catch(e:Exception){ resolvedIp2 = rawT2 }
            displayTarget2 = if (rawT2 == resolvedIp2) rawT2 else "$rawT2($resolvedIp2)"
            mainHandler.post { updateLanguageUI(); startPingLoop() }
        }.start()
    }

    private fun stopMonitoring(isAutoFinished: Boolean = false) {
        DebugLogger.logEvent("stopMonitoring executed. isAutoFinished: $isAutoFinished")
        // A second stop, from the confirm button racing the count limit, does nothing.
        if (!isMonitoring) return
        isMonitoring = false
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        stopPingLoop()
        // 监测完成后播放提示音
        if (isAutoFinished) {
            try {
                toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP2, 300) // 较长提示音代表结束
            } catch (e: Exception) {}
        }
        toggleInputs(true)
        // Frozen here; refreshUI shows it once isMonitoring is false.
        finalDuration = SystemClock.elapsedRealtime() - startRealTime
        updateLanguageUI()
        findViewById<Button>(R.id.btnExport).visibility = View.VISIBLE
    }
    /**
     * Any existing scheduler is stopped first, so only one loop runs. Exceptions are caught inside
     * the task, because an uncaught one would cancel every later fixed-rate run. A step that runs
     * over one second delays the next step rather than overlapping it.
     */
    private fun startPingLoop() { DebugLogger.logEvent("startPingLoop executed"); stopPingLoop(); scheduler = Executors.newSingleThreadScheduledExecutor(); scheduler?.scheduleAtFixedRate({ try { if (isMonitoring) doPingStep() } catch(e: Exception) {} }, 0, 1000, TimeUnit.MILLISECONDS) }
    /**
     * shutdownNow interrupts a step that is still waiting on its pings.
     */
    private fun stopPingLoop() { DebugLogger.logEvent("stopPingLoop executed"); scheduler?.shutdownNow(); scheduler = null }

    private fun doPingStep() {
        DebugLogger.logState("doPingStep executed")
        // Both pings run at the same time. Each get waits up to 950 ms, but the second wait starts
        // only after the first ends. A timeout, interruption or failure counts as null, which
        // means lost.
        val executor = Executors.newFixedThreadPool(2)
        val f1 = executor.submit(Callable { executePing(resolvedIp1) })
        val f2 = executor.submit(Callable { executePing(resolvedIp2) })

        var res1: Double? = null
        try { res1 = f1.get(950, TimeUnit.MILLISECONDS) } catch(e: Exception) {}

        var res2: Double? = null
        try { res2 = f2.get(950, TimeUnit.MILLISECONDS) } catch(e: Exception) {}

        executor.shutdownNow() // 立即销毁线程池，不留死角

        // Results are applied on the main thread and dropped if monitoring stopped while the pings
        // were running.
        mainHandler.post {
            if (isMonitoring) {
                ip1Data.update(res1); ip2Data.update(res2)
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
                // Reply lines imitate ping output, with three decimals for the time. A null result
                // is logged as a timeout line.
                detailedIp2Log.add(if (res2 != null) "[$time] 64 bytes from $resolvedIp2: time=${String.format("%.3f", res2)} ms" else "[$time] Request timeout")
                updateStatusLogic(res2); refreshUI()
                // The limit is read from the field on every step. An empty, non-numeric or zero
                // value means no limit. With 5, the fifth step stops the run and plays the
                // finishing tone.
                val maxPingTimes = findViewById<EditText>(R.id.etTotalCount).text.toString().toIntOrNull() ?: 0
                if (maxPingTimes > 0 && ip2Data.sent >= maxPingTimes) stopMonitoring(true)
            }
        }
    }

    private fun executePing(host: String): Double? {
        DebugLogger.logState("executePing triggered for host: $host")
        var p: Process? = null
        var resValue: Double? = null
        try {
            // One echo request with a one-second reply wait. The time is taken from text such as
            // "time=12.3 ms", giving 12.3. Output without "time=" or without a number gives null.
            p = Runtime.getRuntime().exec("ping -c 1 -W 1 $host")
            val output = p.inputStream.bufferedReader().use { it.readText() }
            if (output.contains("time=")) {
                resValue = output.substringAfter("time=").substringBefore(" ms").toDoubleOrNull()
            }
        } catch (e: Exception) {
            // ignore
        } finally {
            // The process streams are closed and the process destroyed even after a failure, so
            // repeated steps do not leave child processes or file handles behind.
            try {
                p?.inputStream?.close()
                p?.errorStream?.close()
                p?.outputStream?.close()
            } catch (ex: Exception) {}
            p?.destroy() // 物理打断残留底层Native命令
        }
        return resValue
    }
    /**
     * Updates the connection state from the second target's result. During the first three sends,
     * three replies in a row give NORMAL and three timeouts in a row give DEAD. After that, NORMAL
     * needs five replies in a row. From a state other than DEAD, three to seven timeouts give WAVE
     * and eight give DEAD. Once DEAD, only five replies in a row leave that state. Tones play only
     * when NORMAL or DEAD is first entered.
     */
    private fun updateStatusLogic(res2: Double?) {
        DebugLogger.logState("updateStatusLogic triggered. res2(Ping): $res2, Current NetState: $currentNetState")
        val sentCount = ip2Data.sent; val lastState = currentNetState
        if (res2 != null) {
            consecutivePass++; consecutiveLoss = 0
            if (sentCount <= 3) { if (consecutivePass >= 3) currentNetState = ST_NORMAL }
            else { if (consecutivePass >= 5) currentNetState = ST_NORMAL }
            if (lastState != ST_NORMAL && currentNetState == ST_NORMAL) try { toneGen?.startTone(ToneGenerator.TONE_DTMF_D, 150) } catch(e: Exception) {}
        } else {
            consecutiveLoss++; consecutivePass = 0
            if (sentCount <= 3) { if (consecutiveLoss >= 3) { if (lastState != ST_DEAD) try { toneGen?.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 500) } catch(e: Exception) {}; currentNetState = ST_DEAD } }
            else { if (lastState != ST_DEAD) { if (consecutiveLoss >= 8) { try { toneGen?.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 500) } catch(e: Exception) {}; currentNetState = ST_DEAD } else if (consecutiveLoss >= 3) currentNetState = ST_WAVE } }
        }
        refreshStatusDisplay()
    }

    private fun refreshStatusDisplay() {
        val tvStatus = findViewById<TextView>(R.id.tvStatus) ?: return
        val color: Int; val text: String
        // Before the first run the status is grey Idle. After a stop it shows Ended with the last
        // state. While monitoring it shows the current state.
        if (!isMonitoring && isFirstLaunch) { color = Color.parseColor("#8E8E93"); text = t("状态: 待机中", "Status: Idle") }
        else {
            color = getStatusColor(currentNetState)
            if (!isMonitoring) text = t("状态: 结束监测", "Status: Ended") + " - " + getStatusText(currentNetState)
            else { val displayStatus = if (ip2Data.sent < 3 && currentNetState == ST_INIT) t("监测中", "Monitoring") else getStatusText(currentNetState); text = t("状态", "Status") + ": " + displayStatus }
        }
        tvStatus.text = text; tvStatus.setTextColor(color); tvStatus.compoundDrawableTintList = ColorStateList.valueOf(color)
    }

    private fun refreshUI() {
        // For example, 3,725,000 ms gives hours 1, minutes 62 mod 60 = 2 and seconds 3725 mod 60 =
        // 5, shown as 01:02:05.
        val duration = if (isMonitoring) SystemClock.elapsedRealtime() - startRealTime else finalDuration
        val sec = (duration / 1000) % 60; val min = (duration / 60000) % 60; val hr = duration / 3600000
        findViewById<TextView>(R.id.tvTimer).text = "${t("累计时长", "Time")}: ${String.format("%02d:%02d:%02d", hr, min, sec)}"
        // While monitoring, the cards show the resolved targets. Otherwise they follow the input
        // fields.
        val cur1 = if (isMonitoring) resolvedIp1 else findViewById<EditText>(R.id.etGatewayIp).text.toString()
        val cur2 = if (isMonitoring) displayTarget2 else findViewById<EditText>(R.id.etExternalIp).text.toString()

        updateIpCard(findViewById(R.id.tvTitleIp1), ip1Data, findViewById(R.id.unit_g_s), findViewById(R.id.unit_g_l), findViewById(R.id.unit_g_r), findViewById(R.id.g_delay), cur1, "1")

        updateIpCard(findViewById(R.id.tvTitleIp2), ip2Data, findViewById(R.id.unit_e_s), findViewById(R.id.unit_e_l), findViewById(R.id.unit_e_r), findViewById(R.id.e_delay), cur2, "2")
    }
    private fun updateIpCard(tvTitle: TextView, stats: PingStats, uS: View, uL: View, uR: View, tvD: TextView, ip: String, no: String) {
        // The loss rate is a percentage of sent. The color is grey before the first run, red above
        // 5%, orange above 1% and green otherwise. For example, 2 lost of 40 is 5.0%, which is not
        // above 5, so the card is orange.
        tvTitle.text = "● IP $no $ip"; val lossRate = if (stats.sent > 0) (stats.lost.toDouble() / stats.sent) * 100 else 0.0
        val color = if (isFirstLaunch && stats.sent == 0) Color.parseColor("#AEA9B1") else if (lossRate > 5) Color.RED else if (lossRate > 1) Color.parseColor("#FF9500") else Color.parseColor("#34C759")
        uS.findViewById<TextView>(R.id.tvValue).apply { text = stats.sent.toString(); setTextColor(color) }
        uL.findViewById<TextView>(R.id.tvValue).apply { text = stats.lost.toString(); setTextColor(color) }
        uR.findViewById<TextView>(R.id.tvValue).apply { text = String.format("%.1f%%", lossRate); setTextColor(color) }
        uS.findViewById<TextView>(R.id.tvLabel).text = t("已发送", "Sent"); uL.findViewById<TextView>(R.id.tvLabel).text = t("丢包数", "Lost"); uR.findViewById<TextView>(R.id.tvLabel).text = t("丢包率", "Loss %")
        // The average uses only counted replies, and min and max stay 0.0 until the first reply.
        val avg = if (stats.count > 0) stats.total / stats.count else 0.0
        tvD.text = "${t("响应", "Resp")}: Min:${String.format("%.1f", stats.min)} Max:${String.format("%.1f", stats.max)} Ave:${String.format("%.1f", avg)} ms"; tvD.setTextColor(color)
    }

    /**
     * Builds a report from the current screen text, the second target's log and its statistics. It
     * writes the report to the app's external files directory and opens it in a viewer through
     * FileProvider with a read grant. Any failure, including no app to open text, is ignored
     * silently.
     */
    private fun openTxtFile() {
        DebugLogger.logAction("openTxtFile executed")
        val now = Date(); val dateF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val fileName = "Ping_Report_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now)}.txt"
        val report = StringBuilder().apply {
            append("Network Monitor Report\n"); append("Report Generated: ${dateF.format(now)}\n"); append("------------------------------------------\n")
            append("Device: ${findViewById<EditText>(R.id.etDeviceName).text}\n"); append("Net Env: ${findViewById<TextView>(R.id.tvNetEnv).text}\n"); append("Detail: ${findViewById<TextView>(R.id.tvNetDetail).text}\n")
            append("Duration: ${findViewById<TextView>(R.id.tvTimer).text}\n"); append("Target: $resolvedIp2\n\nLog Details:\n")
            detailedIp2Log.forEach { append("$it\n") }
            val lossE = if (ip2Data.sent > 0) (ip2Data.lost.toDouble() / ip2Data.sent) * 100 else 0.0
            val avgE = if (ip2Data.count > 0) ip2Data.total / ip2Data.count else 0.0
            append("\n--- Stats Summary ---\n${ip2Data.sent} sent, ${ip2Data.count} rec, ${String.format("%.1f%%", lossE)} loss\n")
            append("min/avg/max = ${String.format("%.1f", ip2Data.min)}/${String.format("%.1f", avgE)}/${String.format("%.1f", ip2Data.max)} ms\n")
        }
        try {
            val file = File(getExternalFilesDir(null), fileName)
            file.outputStream().use { it.write(report.toString().toByteArray()) }
            // FileProvider requires this authority to match the one declared for its provider.
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/plain"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (e: Exception) { }
    }

    /**
     * Returns the English or the Chinese text according to isEnglish. Every label in this screen
     * goes through it.
     */
    private fun t(zh: String, en: String) = if (isEnglish) en else zh
    private fun getStatusText(state: Int) = when (state) { ST_INIT -> t("监测中", "Monitoring"); ST_NORMAL -> t("网络正常", "Network Normal"); ST_WAVE -> t("网络波动中", "Fluctuating"); ST_DEAD -> t("无网络连接", "Network Disconnected"); else -> "" }
    private fun getStatusColor(state: Int) = when (state) { ST_INIT -> Color.parseColor("#007AFF"); ST_NORMAL -> Color.parseColor("#34C759"); ST_WAVE -> Color.parseColor("#FF9500"); ST_DEAD -> Color.RED; else -> Color.parseColor("#8E8E93") }
    /**
     * Refreshes every piece of text for the current language and monitoring state. It also
     * refreshes the network line, status and cards, which is why startMonitoring calls it after
     * resolution.
     */
    private fun updateLanguageUI() {
        findViewById<TextView>(R.id.tvLangSwitch).text = if (isEnglish) "中文" else "English"
        findViewById<TextView>(R.id.tvConfigTitle).text = t("监测配置", "Monitoring Config")
        findViewById<TextView>(R.id.tvDeviceNameLabel).text = t("设备名称", "Device Name")
        findViewById<TextView>(R.id.tvPingCountLabel).text = t("PING 次数 (0为无限)", "PING Count (0 for infinite)")
        findViewById<TextView>(R.id.tvIp1Label).text = t("地址1 (荐网关)", "Addr 1 (Gateway)")
        findViewById<TextView>(R.id.tvIp2Label).text = t("地址2 (自定义)", "Addr 2 (Custom)")
        findViewById<Button>(R.id.btnExport).text = t("下载记录", "Check Record")

        val navMonitorLabel = findViewById<TextView>(R.id.tv_monitor_label)
        val navSpeedLabel = findViewById<TextView>(R.id.tv_speed_label)

        navMonitorLabel.text = t("网络监测", "Monitor")
        navSpeedLabel.text = t("快速测速", "Speed")

        val button = findViewById<Button>(R.id.btnAction); button.setTextColor(Color.WHITE)
        if (!isMonitoring) { button.text = t("开始监测", "Start monitoring"); button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0A84FF"))) }
        else { button.text = t("停止监测", "Stop monitoring"); button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#AEA9B1"))) }
        // updateNetworkEnvDisplay returns at once while monitoring, so a language switch during a
        // run does not touch the inputs.
        updateNetworkEnvDisplay(); refreshStatusDisplay(); refreshUI()
    }

    private fun showStopConfirmDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_stop_confirm, null)

        // Uses the AppCompat dialog, unlike showDonateDialog, and is also sized to 85% of the
        // screen width after show.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(view)
            .create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        view.findViewById<TextView>(R.id.tvStopTitle).text = t("停止监测", "Stop Monitoring")
        view.findViewById<TextView>(R.id.tvStopMessage).text =
            t("是否确认停止当前的实时网络监测？", "Are you sure to stop the real-time monitoring?")

        val btnCancel = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnCancel)
        val btnConfirm = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConfirm)

        btnCancel.text = t("取消", "Cancel")
        btnConfirm.text = t("确认停止", "Confirm Stop")

        // 取消触发震动
        btnCancel.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            dialog.dismiss()
        }

        // 确认停止触发震动
        btnConfirm.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // A manual stop passes false, so no finishing tone plays.
            stopMonitoring(isAutoFinished = false)
            dialog.dismiss()
        }
    }

    private fun setupIcons() {
        // Gives the config title the left drawable that the touch listener in onCreate measures.
        findViewById<TextView>(R.id.tvConfigTitle).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_config, 0, 0, 0)
        findViewById<TextView>(R.id.tvStatus).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status, 0, 0, 0)
    }
    /**
     * Requests only the permissions not yet granted, under request code 100. Location is needed
     * for the SSID, BSSID and cell list, and phone state for the telephony data.
     */
    private fun checkAndRequestPermissions() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val needed = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) ActivityCompat.requestPermissions(this, needed.toTypedArray(), 100)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. After a grant, the refresh waits 300 ms before reading
        // the network again.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mainHandler.postDelayed({
                updateNetworkEnvDisplay()
            }, 300)
        }
    }
    /**
     * The screen takes its network callback, ping loop and tone generator with it, so a closed or
     * recreated screen neither pings nor refreshes dead views. Clearing isMonitoring first drops
     * any result still posted, as in stopMonitoring.
     */
    override fun onDestroy() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // networkCallback is null only if registration never ran.
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        isMonitoring = false; stopPingLoop(); toneGen?.release()
        super.onDestroy()
    }
    /**
     * Locks or unlocks the four inputs together and dims them to half opacity while they are
     * locked.
     */
    private fun toggleInputs(enabled: Boolean) { listOf(R.id.etDeviceName, R.id.etTotalCount, R.id.etGatewayIp, R.id.etExternalIp).forEach { id -> findViewById<EditText>(id).apply { isEnabled = enabled; alpha = if (enabled) 1.0f else 0.5f } } }
    /**
     * Writes the "net_mon" keys that loadPrefs reads back, including the language.
     */
    private fun savePrefs() {
        DebugLogger.logEvent("savePrefs executed")
        getSharedPreferences("net_mon", Context.MODE_PRIVATE).edit()
            .putString("deviceName", findViewById<EditText>(R.id.etDeviceName).text.toString())
            .putString("ip1", findViewById<EditText>(R.id.etGatewayIp).text.toString())
            .putString("ip2", findViewById<EditText>(R.id.etExternalIp).text.toString())
            .putString("count", findViewById<EditText>(R.id.etTotalCount).text.toString())
            .putBoolean("isEng", isEnglish)
            .apply()
    }

    private fun saveLanguagePref() {
        getSharedPreferences("net_mon", Context.MODE_PRIVATE).edit().putBoolean("isEng", isEnglish).apply()
    }

    /**
     * Decodes a little-endian int, lowest byte first. For example, 0x0101A8C0 gives 192.168.1.1.
     */
    private fun intToIp(i: Int): String {
        return "${i and 0xff}.${(i shr 8) and 0xff}.${(i shr 16) and 0xff}.${(i shr 24) and 0xff}"
    }

    /**
     * Returns the first non-empty code, uppercased: network country, then SIM country, then the
     * default locale. If all are empty, it falls back to "CN". Only a "CN" result changes the
     * default second target.
     */
    private fun getDeviceCountryCode(context: Context): String {

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        var code = tm?.networkCountryIso?.uppercase()

        if (code.isNullOrEmpty()) {
            code = tm?.simCountryIso?.uppercase()
        }

        if (code.isNullOrEmpty()) {
            code = Locale.getDefault().country.uppercase()
        }

        return if (code.isNullOrEmpty()) "CN" else code
    }

    @Suppress("DEPRECATION")
    private fun openRouterManager() {
        try {
            // 从 WifiManager 读取网关
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val dhcpInfo = wm.dhcpInfo

            val gatewayIp = dhcpInfo.gateway

            if (gatewayIp == 0) {
                Toast.makeText(this, "无法获取网关地址", Toast.LENGTH_SHORT).show()
                return
            }

            // 将 int IP 转换为字符串
            val hostAddress = formatIpAddress(gatewayIp)
            val managerUrl = "http://$hostAddress"

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(managerUrl))
            startActivity(intent)

        } catch (e: Exception) {
            Toast.makeText(this, "跳转失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Decodes the address the same way as intToIp.
     */
    private fun formatIpAddress(ip: Int): String {
        return "${ip and 0xFF}.${(ip shr 8) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 24) and 0xFF}"
    }
    /**
     * False when there is no active network or no capabilities. Otherwise true only when the
     * active network uses Wi-Fi transport.
     */
    private fun isWifiConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
