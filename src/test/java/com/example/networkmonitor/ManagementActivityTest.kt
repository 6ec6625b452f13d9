/*
 * Checks ManagementActivity, which shows the gateway's admin page in a WebView: loading only on
 * Wi-Fi, reloading from its own tab, Back through the page history, and tabs back to the monitor
 * or on to the speed test. Screens open either with the intent MainActivity's Management tab
 * starts or with a direct GATEWAY_URL intent. The WebView's shadow records the last loaded URL and
 * counts reloads and goBack calls, which the tests read.
 */
package com.example.networkmonitor

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ManagementActivityTest {
    /**
     * Waits for the monitor's network detail, so the values the monitor stores after its refresh
     * exist.
     */
    private fun monitor() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
        assertTrue(idleUntil(5) { main.findViewById<TextView>(R.id.tvNetDetail).text.isNotEmpty() })
    }

    /** Opens the admin screen from the monitor's Management tab, as the app does. */
    private fun openFromMonitor(): ActivityController<ManagementActivity> {
        val main = monitor()
        main.findViewById<View>(R.id.nav_management).performClick()
        // The screen starts from the intent the monitor's tab would have launched.
        return Robolectric.buildActivity(ManagementActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun ManagementActivity.web() = shadowOf(findViewById<WebView>(R.id.webViewManagement))
    private fun gateway(url: String) = Intent().putExtra("GATEWAY_URL", url)

    @Test
    fun w1_handleIntentLoadsTheGatewayOnWifiOnlyAndKeepsItsPage() {
        Phone.wifi()
        assertEquals("http://127.0.0.1", openFromMonitor().get().web().lastLoadedUrl)

        // Without Wi-Fi nothing loads, and a later intent on Wi-Fi still does the first load.
        Phone.none()
        // Opened without any network, the screen loads nothing.
        val c = Robolectric.buildActivity(ManagementActivity::class.java, gateway("http://127.0.0.1")).setup()
        assertNull(c.get().web().lastLoadedUrl)
        Phone.wifi()
        // Wi-Fi has returned, so this new intent performs the first load.
        c.newIntent(gateway("http://127.0.0.1:8080"))
        assertEquals("http://127.0.0.1:8080", c.get().web().lastLoadedUrl)
        // Brought back with another GATEWAY_URL once a page is shown, it keeps its page.
        c.newIntent(gateway("http://localhost"))
        assertEquals("http://127.0.0.1:8080", c.get().web().lastLoadedUrl)
    }

    @Test
    fun w1_tabReloadsOnWifiOnlyAndBackWalksThePageHistoryFirst() {
        Phone.wifi()
        val a = openFromMonitor().get()
        shadowOf(a).clearNextStartedActivities()
        a.findViewById<View>(R.id.nav_management).performClick()
        // Its own tab reloads the page while on Wi-Fi.
        assertEquals(1, a.web().reloadInvocations)
        Phone.cellular()
        a.findViewById<View>(R.id.nav_management).performClick()
        // On cellular the tab does not reload, so the count stays at 1.
        assertEquals(1, a.web().reloadInvocations)

        // The user follows a link on the gateway's page.
        listOf("http://127.0.0.1", "http://127.0.0.1/status").forEach(a.web()::pushEntryToHistory)
        // With two history entries, the first Back goes back in the page and starts no screen.
        a.onBackPressed()
        assertEquals(1, a.web().goBackInvocations)
        assertNull(shadowOf(a).nextStartedActivity)
        a.onBackPressed()
        // With history used up, Back brings the monitor forward.
        assertBringsMonitorForward(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun w2_tabsBringTheMonitorForwardAndStartSpeedWithTheSavedNetwork() {
        Phone.wifi()
        monitor() // saves the device name, network text and type
        // Built without the monitor, so the Speed tab must use what the monitor saved.
        val a = Robolectric.buildActivity(ManagementActivity::class.java, gateway("http://127.0.0.1")).setup().get()
        a.findViewById<View>(R.id.nav_monitor).performClick()
        assertBringsMonitorForward(shadowOf(a).nextStartedActivity)

        a.findViewById<View>(R.id.nav_speed).performClick()
        assertSpeedForHomeNet(shadowOf(a).nextStartedActivity)
    }
}
