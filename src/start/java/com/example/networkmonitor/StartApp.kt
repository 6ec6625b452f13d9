package com.example.networkmonitor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start on this machine, not a test: it asserts nothing and the test command does not run
 * it. It launches the manifest's launcher activity under Robolectric as the phone's launcher would,
 * with the speed-test stand-in (stubs/SpeedStub.java) running, plays the steps given, runs the main
 * looper, and prints the screen's texts with the app's NetMonDebug log. It ends with a PNG of the
 * screen. Run through surefire (README):
 *   -Dnet=wifi|cellular|none   the phone's network (Wi-Fi "HomeNet", DHCP gateway 127.0.0.1)
 *   -Dsteps="a;b;..."          id=text types into a field, tap:id clicks (the screen, then the
 *                              latest dialog), hold:id long-presses, icon:id touches a text's left
 *                              icon, back presses Back, wait:N runs the looper N seconds (3 by default),
 *                              net:wifi|cellular|none changes the phone's network (wifi again: a
 *                              signal change on the same Wi-Fi), close destroys the screen
 *   -Dpng=FILE                 where the picture goes (target/start.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val screens = mutableMapOf<String, ActivityController<out Activity>>()
    private lateinit var current: ActivityController<out Activity>
    private var logged = 0
    private var toasts = 0

    @Test
    fun start() {
        network(System.getProperty("net", "wifi"))
        val stub = ProcessBuilder("java", "stubs/SpeedStub.java").inheritIO().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            run(3.0)
            System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach(::step)
            printScreen()
        } finally {
            stub.destroy()
        }
    }

    private fun step(step: String) {
        println("> $step")
        val (verb, arg) = if (':' in step) step.substringBefore(':') to step.substringAfter(':') else step to ""
        when {
            '=' in step && ':' !in step -> (find(step.substringBefore('=')) as EditText).setText(step.substringAfter('='))
            verb == "tap" -> find(arg).performClick()
            verb == "hold" -> find(arg).performLongClick()
            verb == "icon" -> find(arg).let { v ->
                val t = SystemClock.uptimeMillis()
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
            }
            verb == "back" -> current.get().onBackPressed()
            verb == "net" -> network(arg)
            verb == "close" -> current.pause().stop().destroy()
            verb == "wait" -> { run(arg.toDoubleOrNull() ?: 3.0); return }
            else -> println("  unknown step")
        }
        shadowOf(current.get()).nextStartedActivity?.let(::open)
        run(0.5)
        ShadowToast.shownToastCount().takeIf { it > toasts }?.let { toasts = it; println("  toast: ${ShadowToast.getTextOfLatestToast()}") }
    }

    private fun network(net: String) = when (net) { "cellular" -> Phone.cellular(); "none" -> Phone.none(); else -> Phone.wifi() }

    private fun find(name: String): View {
        val id = current.get().resources.getIdentifier(name, "id", current.get().packageName)
        return current.get().findViewById(id) ?: ShadowDialog.getLatestDialog()!!.findViewById(id)
    }

    /** Starts the screen an intent names, or brings an open one forward, as the phone would. */
    private fun open(intent: Intent) {
        val name = intent.component?.className
        println("  started: $intent")
        if (intent.type == "text/plain") {
            current.get().contentResolver.openInputStream(intent.data!!)!!.bufferedReader().forEachLine { println("  | $it") }
        }
        if (name == null || !name.startsWith(javaClass.`package`!!.name)) return
        if (::current.isInitialized) current.pause().stop()
        val open = screens[name]
        current = if (open != null && intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
            open.newIntent(intent).restart().resume()
        } else {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        }
        screens[name] = current
    }

    /** Runs the main looper and its clock in real time, so pings, timers and transfers move on. */
    private fun run(seconds: Double) = idleUntil(seconds) {
        ShadowLog.getLogsForTag("NetMonDebug").drop(logged).forEach { println("  log: ${it.msg}"); logged++ }
        false
    }

    private fun printScreen() {
        val activity = current.get()
        println("== ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) {
                val name = if (v.id != View.NO_ID) activity.resources.getResourceEntryName(v.id) else "-"
                println("  $name: ${v.text}")
            }
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("== dialog"); walk(it.window!!.decorView) }
        val png = File(System.getProperty("png", "target/start.png"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath} (${root.width}x${root.height})")
    }
}
