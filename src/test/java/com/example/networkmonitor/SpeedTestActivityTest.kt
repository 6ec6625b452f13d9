/*
 * Checks SpeedTestActivity: the device and network it shows from the monitor's extras, the icon
 * chosen by EXTRA_NET_TYPE, a download-then-upload test against a server run from
 * stubs/SpeedStub.java, stopping a test partway, and its tabs. withStub starts that server as a
 * child process, waits until it accepts connections, and destroys it however the test ends. Test
 * phases advance through idleUntil, which moves the main looper's clock in real time, and the
 * stored results are checked by opening a second screen.
 */
package com.example.networkmonitor

import android.content.Intent
import android.net.wifi.ScanResult
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class SpeedTestActivityTest {
    /** Opens the speed screen from the monitor's Speed tab, with the extras that the monitor gives. */
    private fun openFromMonitor(): SpeedTestActivity {
        // The monitor is opened first so the Speed tab's intent carries its extras.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil(5) { main.findViewById<TextView>(R.id.tvNetDetail).text.isNotEmpty() })
        main.findViewById<View>(R.id.nav_speed).performClick()
        return Robolectric.buildActivity(SpeedTestActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun SpeedTestActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs [test] with stubs/SpeedStub.java serving the speed-test host on this machine. */
    private fun withStub(test: () -> Unit) {
        val stub = ProcessBuilder("java", "stubs/SpeedStub.java").inheritIO().start()
        try {
            assertTrue(idleUntil(30) { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess })
            test()
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun s1_showsTheMonitorsDeviceNetworkAndIcon() {
        // The 11BE standard makes the monitor report WIFI7, which the first icon check relies on.
        Phone.wifi(standard = ScanResult.WIFI_STANDARD_11BE)
        val s = openFromMonitor()
        assertEquals("我的 TP-LINK 路由器", s.text(R.id.etDeviceName))
        assertEquals("WiFi (HomeNet)", s.text(R.id.tvNetEnv))
        val icons = mapOf("WIFI7" to R.drawable.icon_wifi7, "WIFI6" to R.drawable.icon_wifi6, "5G" to R.drawable.icon_5g, "4G" to R.drawable.icon_lte)
        for ((type, icon) in icons) {
            // WIFI7 reuses the screen opened from the monitor; the other types are built with only
            // EXTRA_NET_TYPE.
            val a = if (type == "WIFI7") s else Robolectric.buildActivity(SpeedTestActivity::class.java, Intent().putExtra("EXTRA_NET_TYPE", type)).setup().get()
            val view = a.findViewById<ImageView>(R.id.ivNetTypeIcon)
            assertEquals(View.VISIBLE, view.visibility)
            assertEquals(icon, shadowOf(view.drawable).createdFromResId)
        }
        val plain = Robolectric.buildActivity(SpeedTestActivity::class.java, Intent().putExtra("EXTRA_NET_TYPE", "DEFAULT")).setup().get()
        // A type with no icon hides the view entirely.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.ivNetTypeIcon).visibility)
    }

    @Test
    fun s2_goMeasuresDownloadThenUploadAndASecondPressStops() = withStub {
        Phone.wifi()
        val s = openFromMonitor()
        val go = s.findViewById<TextView>(R.id.btnStartSpeedTest)
        go.performClick()
        // The button label shows the current phase.
        assertEquals("Testing...", go.text.toString())
        // The download figure is live: it moves during the 8 s window, from bytes really received.
        assertTrue(idleUntil(6) { s.text(R.id.tvDownloadSpeed).toDouble() > 0 })
        // The upload row stays hidden during the download phase.
        assertEquals(View.GONE, s.findViewById<View>(R.id.layoutUpload).visibility)
        assertTrue(idleUntil(10) { go.text == "Uploading..." })
        val download = s.text(R.id.tvDownloadSpeed)
        assertTrue(idleUntil(12) { go.text == "GO" })
        assertFalse(s.isTesting)
        // The download figure stays as it was when the upload began.
        assertEquals(download, s.text(R.id.tvDownloadSpeed))
        val upload = s.text(R.id.tvUploadSpeed)
        assertTrue(upload.toDouble() > 0)

        // A press during a test stops it: calls are cancelled and no result is recorded.
        go.performClick()
        // Waits until the new test has requests in flight, so the stop has something to cancel.
        assertTrue(idleUntil(3) { (s.field("activeCalls") as List<*>).isNotEmpty() })
        go.performClick()
        assertEquals("GO", go.text.toString())
        assertFalse(s.isTesting)
        assertTrue((s.field("activeCalls") as List<*>).isEmpty())

        // Opened without extras, a new screen shows the stored results, which the stopped test did
        // not replace.
        val next = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        assertEquals(listOf(download, upload), listOf(next.text(R.id.tvDownloadSpeed), next.text(R.id.tvUploadSpeed)))
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.layoutUpload).visibility)
    }

    @Test
    fun s4_aStoppedPhaseNeitherAdvancesNorEndsTheNextTest() = withStub {
        Phone.wifi()
        val s = openFromMonitor()
        val go = s.findViewById<TextView>(R.id.btnStartSpeedTest)
        fun wait(seconds: Double) = idleUntil(seconds) { false }
        // Test A, stopped in its download: its 8 s finish must not send test B, started at 3 s, to upload.
        go.performClick(); wait(1.0); go.performClick(); wait(2.0); go.performClick()
        // At 9.5 s, A's window has ended but B's has not.
        wait(6.5)
        assertEquals("Testing...", go.text.toString())
        // Test B, stopped as its upload starts: its 8.5 s finish must not end test C, started at once.
        assertTrue(idleUntil(5) { go.text == "Uploading..." })
        // Stops B and at once starts C.
        go.performClick(); go.performClick()
        // 10 s later C has reached its own upload and is still testing.
        wait(10.0)
        assertEquals("Uploading...", go.text.toString())
        assertTrue(s.isTesting)
    }

    @Test
    fun s3_tabsBringTheMonitorForwardAndManagementOnWifiOnly() {
        Phone.wifi()
        // Built with no extras; the tabs depend only on the network.
        val s = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        s.findViewById<View>(R.id.nav_monitor).performClick()
        assertBringsMonitorForward(shadowOf(s).nextStartedActivity)

        s.findViewById<View>(R.id.nav_management).performClick()
        // The management URL comes from the DHCP gateway that Phone.wifi sets.
        assertEquals("http://127.0.0.1", shadowOf(s).nextStartedActivity.getStringExtra("GATEWAY_URL"))
        Phone.cellular()
        s.findViewById<View>(R.id.nav_management).performClick()
        assertNull(shadowOf(s).nextStartedActivity)
        // This screen's toast writes WiFi, while the monitor's writes Wi-Fi.
        assertEquals("远程管理仅在 WiFi 连接时可用", ShadowToast.getTextOfLatestToast())
    }
}
