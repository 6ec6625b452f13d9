package com.example.networkmonitor

import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** The phone's network as the app reads it, set through Robolectric's shadows. */
object Phone {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /** Wi-Fi and cellular are two networks, as on a phone; a second call for the same one only changes its capabilities. */
    private fun transport(type: Int) {
        val legacyType = if (type == NetworkCapabilities.TRANSPORT_WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, legacyType, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(type)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Wi-Fi "HomeNet" at 5180 MHz on a TP-LINK BSSID, with its DHCP gateway at 127.0.0.1 (low byte first). */
    fun wifi(standard: Int = ScanResult.WIFI_STANDARD_11AX) {
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        val info = ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID("HomeNet"); shadowOf(this).setBSSID("8c:34:fd:12:34:56")
            shadowOf(this).setFrequency(5180); shadowOf(this).setRssi(-48); shadowOf(this).setLinkSpeed(866)
            wifiStandard = standard
        }
        val wm = shadowOf(app.getSystemService(WifiManager::class.java))
        wm.setConnectionInfo(info)
        wm.setDhcpInfo(DhcpInfo().also { it.gateway = 0x0100007F })
    }

    fun cellular(networkType: Int = TelephonyManager.NETWORK_TYPE_LTE, cells: List<CellInfo> = emptyList()) {
        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setDataNetworkType(networkType); setNetworkOperatorName("TestCell"); setAllCellInfo(cells)
        }
    }

    fun none() {
        val network = cm.activeNetwork!!
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
    }
}

/** Runs the main looper and its clock in real time until [done] holds, for at most [seconds]. */
fun idleUntil(seconds: Number, done: () -> Boolean): Boolean {
    var now = System.currentTimeMillis()
    val end = now + (seconds.toDouble() * 1000).toLong()
    while (!done()) {
        if (now > end) return false
        Thread.sleep(20)
        val last = now.also { now = System.currentTimeMillis() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
    }
    return true
}

/** Calls a private method of the app, as its own code does. */
fun Any.call(name: String, vararg args: Any?): Any? =
    javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The Speed tab's intent for the Wi-Fi that [Phone.wifi] sets, as the monitor saw it. */
fun assertSpeedForHomeNet(speed: Intent) {
    assertEquals(SpeedTestActivity::class.java.name, speed.component!!.className)
    assertEquals("我的 TP-LINK 路由器", speed.getStringExtra("EXTRA_DEVICE_NAME"))
    assertEquals("WiFi (HomeNet)", speed.getStringExtra("EXTRA_NET_ENV"))
    assertEquals("WIFI6", speed.getStringExtra("EXTRA_NET_TYPE"))
}

fun assertBringsMonitorForward(intent: Intent) {
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
}
