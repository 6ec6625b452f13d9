/*
 * Drives MainActivity under Robolectric: each test sets the phone's network through Phone, builds
 * the screen, and checks the views, tones, preferences, files and intents it produces. Helpers
 * read and type into views by id, touch the config title at a chosen x, and settle a network
 * refresh by idling the main looper, waiting on netExecutor and idling again. Runs start through
 * the same fields and button a user would use, and idleUntil moves the looper clock in real time
 * so pings and timers advance. The last four tests reach private state and methods through field
 * and call to check the ping statistics, the status rules and the Wi-Fi and cellular formatting
 * directly.
 */
package com.example.networkmonitor

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Preferences written through this application before open() are the ones the screen reads
     * during setup.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh screen through create, start and resume, so a second call shows
     * only what the first one stored; m5 and m6 check persistence this way.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    /**
     * tvValue and tvLabel occur once inside every unit layout, so the part is looked up from that
     * unit's view and not from the activity.
     */
    private fun MainActivity.unit(unit: Int, part: Int) = findViewById<View>(unit).findViewById<TextView>(part).text.toString()
    /**
     * Sends a down and an up at horizontal position x, 5 px from the top; m6 shows that the
     * outcome depends on where on the title the touch lands, 20 toggling and 200 not.
     */
    private fun MainActivity.touchTitle(x: Float) = findViewById<View>(R.id.tvConfigTitle).let { v ->
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5f, 0))
    }
    /**
     * All tone types played so far in this test, in order, so whole alert sequences can be
     * compared.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    /** Lets a network refresh finish: its post, its work on netExecutor and the views it posts back. */
    private fun MainActivity.settle() {
        // Runs the refresh posted to the main looper, which is what hands work to netExecutor.
        shadowOf(Looper.getMainLooper()).idle()
        (field("netExecutor") as ExecutorService).submit {}.get()
        // Applies the view updates that the executor work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts a run from the screen, as a user would, with the count given. */
    private fun MainActivity.monitor(addr2: String, count: String) {
        type(R.id.etGatewayIp, "127.0.0.1"); type(R.id.etExternalIp, addr2); type(R.id.etTotalCount, count)
        findViewById<View>(R.id.btnAction).performClick()
    }

    @Test
    fun m1_opensWithPrefsAndShowsEachNetwork() {
        // commit() writes synchronously, so both values are stored before open() reads them.
        app.getSharedPreferences("net_mon", Context.MODE_PRIVATE).edit().putString("ip2", "localhost").putString("count", "7").commit()
        Phone.wifi()
        val a = open()
        // Both permissions are asked for in one request when the screen opens.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // The detail line fills only after the asynchronous network read, so later checks wait for
        // it.
        assertTrue(idleUntil(5) { a.text(R.id.tvNetDetail).isNotEmpty() })
        assertEquals("当前已连接: WiFi (HomeNet)", a.text(R.id.tvNetEnv).trim())
        // Traced from Phone.wifi: 5180 MHz gives band 5G and CH:36, the 11AX standard shows Wi-Fi
        // 6, RSSI is -48 and link speed 866.
        assertEquals("5G Wi-Fi 6 CH:36 RSSI:-48dBm 866Mbps", a.text(R.id.tvNetDetail))
        assertEquals("127.0.0.1", a.text(R.id.etGatewayIp))
        // With no saved name, the default names the TP-LINK brand matched from the BSSID that
        // Phone.wifi sets.
        assertEquals("我的 TP-LINK 路由器", a.text(R.id.etDeviceName))
        assertEquals("localhost", a.text(R.id.etExternalIp))
        assertEquals("7", a.text(R.id.etTotalCount))
        // A capability change on the same Wi-Fi, such as its signal, keeps what the user typed.
        a.type(R.id.etGatewayIp, "10.0.0.2"); a.type(R.id.etDeviceName, "Lab")
        // A second wifi() keeps the same network and only re-sends its capabilities to the
        // callbacks.
        Phone.wifi()
        // Nothing visible changes here, so settle waits for the refresh to finish instead of
        // polling a view.
        a.settle()
        assertEquals(listOf("10.0.0.2", "Lab"), listOf(a.text(R.id.etGatewayIp), a.text(R.id.etDeviceName)))

        Phone.cellular() // the network callback refreshes the lines
        // With no cell info, the detail is just the operator name and the generation.
        assertTrue(idleUntil(5) { a.text(R.id.tvNetDetail) == "TestCell 4G" })
        // On cellular there is no DHCP gateway, and the gateway field is filled with 1.1.1.1.
        assertEquals("1.1.1.1", a.text(R.id.etGatewayIp))

        Phone.none()
        assertTrue(idleUntil(5) { a.text(R.id.tvNetEnv) == "未连接到网络" })
        // Losing the network also turns the environment line red.
        assertEquals(Color.RED, a.findViewById<TextView>(R.id.tvNetEnv).currentTextColor)

        // Emptying the field lets the refill below show that the permission result starts another
        // refresh.
        a.type(R.id.etGatewayIp, "")
        a.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Without any network the refill still gives 1.1.1.1.
        assertTrue(idleUntil(5) { a.text(R.id.etGatewayIp) == "1.1.1.1" })
    }

    @Test
    fun m2_pingsBothTargetsUntilTheCountAndSavesTheName() {
        Phone.wifi()
        val a = open()
        assertTrue(idleUntil(5) { a.text(R.id.tvNetDetail).isNotEmpty() })
        a.type(R.id.etDeviceName, "Lab")
        // Three sends to each target, with localhost as the second address.
        a.monitor("localhost", "3")
        // Target fields are locked while a run is in progress.
        assertFalse(a.findViewById<View>(R.id.etExternalIp).isEnabled)
        assertTrue(idleUntil(5) { a.text(R.id.btnAction) == "停止监测" })
        // The export button appears only once the run has ended.
        assertTrue(idleUntil(15) { a.findViewById<View>(R.id.btnExport).visibility == View.VISIBLE })

        // unit_g_s and unit_e_s are the sent counters of the two targets; both reach the count of
        // 3.
        for (unit in listOf(R.id.unit_g_s, R.id.unit_e_s)) assertEquals("3", a.unit(unit, R.id.tvValue))
        assertEquals("0", a.unit(R.id.unit_e_l, R.id.tvValue))
        // No losses among three sends gives a loss rate of 0.0%.
        assertEquals("0.0%", a.unit(R.id.unit_e_r, R.id.tvValue))
        // Parses the second target's delay summary so its three figures can be compared.
        val (min, max, ave) = Regex("Min:([0-9.]+) Max:([0-9.]+) Ave:([0-9.]+) ms").find(a.text(R.id.e_delay))!!.destructured
        assertTrue(min.toDouble() <= ave.toDouble() && ave.toDouble() <= max.toDouble())
        assertEquals("状态: 结束监测 - 网络正常", a.text(R.id.tvStatus))
        // Three sends take under ten seconds but more than zero, so only the last seconds digit
        // varies.
        assertTrue(a.text(R.id.tvTimer).startsWith("累计时长: 00:00:0") && !a.text(R.id.tvTimer).endsWith("00:00:00"))
        // One tone on reaching normal and one at the end of the run, in that order.
        assertEquals(listOf(ToneGenerator.TONE_DTMF_D, ToneGenerator.TONE_PROP_BEEP2), tones())
        // Fields unlock once the run ends.
        assertTrue(a.findViewById<View>(R.id.etExternalIp).isEnabled)
        // The device name typed before the run is saved under the BSSID from Phone.wifi.
        assertEquals("Lab", app.getSharedPreferences("bssid_names", Context.MODE_PRIVATE).getString("8c:34:fd:12:34:56", null))
        // The second address of the run is saved for the next launch.
        assertEquals("localhost", app.getSharedPreferences("net_mon", Context.MODE_PRIVATE).getString("ip2", null))
    }

    @Test
    fun m3_stopAsksFirstAndCancelKeepsTheRun() {
        Phone.wifi()
        val a = open()
        // A .invalid name never resolves, so every send to it is a loss.
        a.monitor("nothing.invalid", "0")
        // Three losses among the first three sends mean Disconnected, with its tone.
        assertTrue(idleUntil(10) { a.text(R.id.tvStatus) == "状态: 无网络连接" })
        assertEquals(listOf(ToneGenerator.TONE_CDMA_HIGH_L), tones())

        // Pressing during a run opens a confirmation dialog instead of stopping at once.
        a.findViewById<View>(R.id.btnAction).performClick()
        // Cancel closes the dialog and leaves the run going, as the unchanged button label shows.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        assertEquals("停止监测", a.text(R.id.btnAction))
        a.findViewById<View>(R.id.btnAction).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("停止监测", dialog.findViewById<TextView>(R.id.tvStopTitle).text)
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        // The status keeps the last state reached, with the end-of-run prefix.
        assertEquals("状态: 结束监测 - 无网络连接", a.text(R.id.tvStatus))
        assertEquals("开始监测", a.text(R.id.btnAction))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun m4_checkRecordWritesTheAddr2LogAndOpensIt() {
        Phone.wifi()
        val a = open()
        a.monitor("localhost", "2")
        // Waits for the two-send run to end before asking for the record.
        assertTrue(idleUntil(15) { a.findViewById<View>(R.id.btnExport).visibility == View.VISIBLE })
        a.findViewById<View>(R.id.btnExport).performClick()

        // single() fails unless exactly one report named with an 8-digit date and 6-digit time
        // exists.
        val report = a.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.matches(Regex("Ping_Report_\\d{8}_\\d{6}\\.txt")) }
        val lines = report.readLines()
        assertEquals(2, lines.count { it.matches(Regex("\\[.*] 64 bytes from 127.0.0.1: time=[0-9.]+ ms")) })
        assertTrue(lines.contains("2 sent, 2 rec, 0.0% loss"))
        assertTrue(lines.contains("Target: 127.0.0.1"))
        // The report is opened through an ACTION_VIEW intent carrying a FileProvider content URI
        // and a read grant, so another app can read it.
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("content://com.example.networkmonitor.fileprovider/reports/${report.name}", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun m5_languageSwitchRelabelsAndIsKept() {
        val a = open()
        // A click on the switch flips the whole screen's language.
        a.findViewById<View>(R.id.tvLangSwitch).performClick()
        // Both the screen that was switched and a newly opened one show English, so the choice is
        // stored.
        for (b in listOf(a, open())) {
            // The switch names the language it would change to.
            assertEquals("中文", b.text(R.id.tvLangSwitch))
            assertEquals("Monitoring Config", b.text(R.id.tvConfigTitle))
            assertEquals("Start monitoring", b.text(R.id.btnAction))
            assertEquals("Monitor", b.text(R.id.tv_monitor_label))
            assertEquals("Status: Idle", b.text(R.id.tvStatus))
            assertEquals("Sent", b.unit(R.id.unit_g_s, R.id.tvLabel))
        }
    }

    @Test
    fun m6_titleIconTogglesTheDetailsAndIsKept() {
        val a = open()
        val details = listOf(R.id.tvNetDetail, R.id.g_delay, R.id.e_delay)
        // Details start INVISIBLE, keeping their space in the layout.
        assertTrue(details.all { a.findViewById<View>(it).visibility == View.INVISIBLE })
        a.touchTitle(200f) // beside the icon: nothing changes
        assertTrue(details.all { a.findViewById<View>(it).visibility == View.INVISIBLE })
        // x 20 lands on the title's left icon.
        a.touchTitle(20f)
        assertTrue(details.all { a.findViewById<View>(it).visibility == View.VISIBLE })
        // A newly opened screen already shows the details, so the toggle is stored.
        assertTrue(details.all { open().findViewById<View>(it).visibility == View.VISIBLE })
    }

    @Test
    fun m7_donateDialogSavesTheQrImage() {
        val a = open()
        val saved = ByteArrayOutputStream()
        // The stream is registered for the URI that the first insert into the images table is
        // expected to return.
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()
        shadowOf(a.contentResolver).registerOutputStream(uri, saved)
        // The encourage image opens the donate dialog; a long press on its QR image saves it.
        a.findViewById<View>(R.id.ivEncourage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivWechatQr).performLongClick()
        // Exactly one insert is made, marked as JPEG.
        val insert = shadowOf(a.contentResolver).insertStatements.single()
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The saved bytes start with FF D8, the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), saved.toByteArray().take(2).map { it.toInt() and 0xFF })
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())

        // Storage that refuses the insert, as without permission before API 29, gets the error toast.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun insert(uri: Uri, values: ContentValues?): Uri = throw SecurityException("no storage permission")
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivWechatQr).performLongClick()
        // The toast carries the exception's message after its prefix.
        assertEquals("保存出错: no storage permission", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun m8_tabsStartSpeedAndManagementOnWifiOnly() {
        Phone.wifi()
        val a = open()
        assertTrue(idleUntil(5) { a.text(R.id.tvNetDetail).isNotEmpty() })
        // Clears intents started so far, so the next read returns the tab's intent.
        shadowOf(a).clearNextStartedActivities()
        a.findViewById<View>(R.id.nav_speed).performClick()
        assertSpeedForHomeNet(shadowOf(a).nextStartedActivity)

        a.findViewById<View>(R.id.nav_management).performClick()
        val management = shadowOf(a).nextStartedActivity
        assertEquals(ManagementActivity::class.java.name, management.component!!.className)
        assertEquals("http://127.0.0.1", management.getStringExtra("GATEWAY_URL"))

        // On cellular the same tab starts nothing and shows a toast instead.
        Phone.cellular()
        a.findViewById<View>(R.id.nav_management).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("远程管理仅在 Wi-Fi 连接时可用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun m9_closingTheScreenEndsItsRunAndNetworkCallback() {
        Phone.wifi()
        // The controller is kept so the screen can be destroyed mid-run.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        a.monitor("localhost", "0")
        // Waits until the second target has been sent to at least once, so the run is live.
        assertTrue(idleUntil(5) { a.unit(R.id.unit_e_s, R.id.tvValue) != "0" })
        screen.destroy()
        // Destroying the screen unregisters its network callback.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        // Old log lines are cleared so only lines written after destroy are checked.
        ShadowLog.clear()
        // Sleeps in real time without idling the looper, then checks that no ping step was logged.
        Thread.sleep(2500)
        assertTrue(ShadowLog.getLogsForTag("NetMonDebug").none { "doPingStep" in it.msg })
    }

    @Test
    fun pingStatsCountLossesAndIgnoreSlowReplies() {
        val s = MainActivity.PingStats()
        // Four results: 20 and 10 count as replies, null is a loss, and 6000 is sent but neither
        // lost nor counted.
        listOf(20.0, null, 10.0, 6000.0).forEach(s::update)
        assertEquals(listOf(4, 1, 2), listOf(s.sent, s.lost, s.count))
        // min, max and total come only from the two counted replies: 10, 20 and 10 + 20 = 30.
        assertEquals(listOf(10.0, 20.0, 30.0), listOf(s.min, s.max, s.total))
        // After reset, min no longer holds 10, so a single 30 becomes the minimum.
        s.reset(); s.update(30.0)
        assertEquals(30.0, s.min, 0.0)
    }

    @Test
    fun statusFollowsTheRunsOfPassesAndLosses() {
        val a = open()
        // The test feeds the screen's own stats object, as a run would.
        val stats = a.field("ip2Data") as MainActivity.PingStats
        // Each result updates the stats first, then the status logic, then records the state
        // number after that step.
        fun feed(vararg results: Double?) = results.map { stats.update(it); a.call("updateStatusLogic", it); a.field("currentNetState") }
        // In the first three sends three passes are enough for Normal; later it takes five.
        assertEquals(listOf(0, 0, 1), feed(1.0, 1.0, 1.0))
        // After the first three sends, three losses fluctuate and the eighth disconnects.
        assertEquals(listOf(1, 1, 2, 2, 2, 2, 2, 3, 3), feed(null, null, null, null, null, null, null, null, null))
        // From state 3, five passes in a row return to 1 only on the fifth.
        assertEquals(listOf(3, 3, 3, 3, 1), feed(1.0, 1.0, 1.0, 1.0, 1.0))
        // One tone per change to 1 or to 3; the change to 2 plays none.
        assertEquals(listOf(ToneGenerator.TONE_DTMF_D, ToneGenerator.TONE_CDMA_HIGH_L, ToneGenerator.TONE_DTMF_D), tones())
    }

    @Test
    fun wifiChannelAndRouterBrand() {
        val a = open()
        // 2437 MHz gives 6, 2484 gives 14, 5180 gives 36, and 2400 matches no channel.
        assertEquals(listOf("6", "14", "36", "未知"), listOf(2437, 2484, 5180, 2400).map { a.call("getChannelByFrequency", it) })
        // Only the 78:f1:24 prefix is recognised here; an unknown prefix, the 02:00:00:00:00:00
        // address and null all fall back to Wi-Fi.
        assertEquals(listOf("HUAWEI", "Wi-Fi", "Wi-Fi", "Wi-Fi"),
            listOf("78:f1:24:00:00:01", "00:11:22:33:44:55", "02:00:00:00:00:00", null)
                .map { a.call("getRouterBrand", it) })
    }

    @Test
    fun cellularBandAndSinr() {
        fun lte(earfcn: Int, rssnr: Int) = CellInfoLteBuilder.newBuilder()
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setEarfcn(earfcn).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRssnr(rssnr).build()).build()
        fun nr(arfcn: Int, sinr: Int) = CellInfoNrBuilder.newBuilder()
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNrarfcn(arfcn).build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-88).setSsSinr(sinr).build()).build()
        // EARFCN 1300 shows B3 and NR-ARFCN 155000 shows n28; 9000 and 700000 show their raw
        // number, and the negative SINR in those cases shows as 0.0dB.
        val cases = listOf(
            lte(1300, 25) to "TestCell 4G B3 RSRP:-95dBm SINR:25.0dB",
            lte(9000, -25) to "TestCell 4G Band:9000 RSRP:-95dBm SINR:0.0dB",
            nr(155000, 12) to "TestCell 5G n28 RSRP:-88dBm SINR:12.0dB",
            nr(700000, -30) to "TestCell 5G Band:700000 RSRP:-88dBm SINR:0.0dB")
        for ((cell, expected) in cases) {
            // The data network type follows the cell's class, NR for 5G cells and LTE otherwise.
            Phone.cellular(if (cell is android.telephony.CellInfoNr) android.telephony.TelephonyManager.NETWORK_TYPE_NR else android.telephony.TelephonyManager.NETWORK_TYPE_LTE, listOf(cell))
            val a = open()
            // The wait's result is ignored so the assert below reports the text actually shown.
            idleUntil(5) { a.text(R.id.tvNetDetail) == expected }
            assertEquals(expected, a.text(R.id.tvNetDetail))
        }
    }
}
