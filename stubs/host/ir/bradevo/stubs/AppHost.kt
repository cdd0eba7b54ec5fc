/*
 * Host stand-in: runs the real app with Robolectric as its Android host, for the README's start
 * command (main, reading lines "action {json}" from standard input) and for the tests. It starts
 * the backend stand-in, launches MainActivity through the manifest, and hands each action to the
 * NativeBridge that MainActivity registered on its WebView, as the page's script would. While it
 * waits for the reply it runs the main looper and does only the host's part of what Android would
 * do: the user's OK on a permission screen, and starting the services the app asked for. Each
 * launch is a new app process, with the engine stand-in stopped. Every call the app makes into
 * the page is recorded and, from main, printed as it arrives.
 */
package ir.bradevo.stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.mivilix.engine.ShadowEngine
import ir.bradevo.android.MainActivity
import ir.bradevo.android.NativeBridge
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class AppHost {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    lateinit var activity: MainActivity
    private lateinit var web: ShadowWebView
    private lateinit var bridge: NativeBridge
    val pageCalls = mutableListOf<String>()
    var onPageCall: (String) -> Unit = {}
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastSeen: String? = null
    private var nextId = 0
    private var startId = 0

    fun launch(): AppHost {
        Backend.start()
        ShadowEngine.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        bridge = web.getJavascriptInterface("NativeBridge") as NativeBridge
        return this
    }

    /** Sends one action as the page would and runs the host until the page has its reply. */
    fun call(action: String, payload: String = "{}"): JSONObject {
        val prefix = "onNativeResult(${JSONObject.quote("cb${++nextId}")}, "
        bridge.request(action, payload, "cb$nextId")
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline && !activity.isFinishing) {
            if (!step()) Thread.sleep(5)
            pageCalls.lastOrNull()?.takeIf { it.startsWith(prefix) }?.let { return JSONObject(it.removePrefix(prefix).removeSuffix(")")) }
        }
        return JSONObject().put("host", if (activity.isFinishing) "activity finished" else "no reply")
    }

    /** Runs the host until nothing has happened for a while. */
    fun settle(millis: Long = 300) {
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < millis) if (step()) quietSince = System.currentTimeMillis() else Thread.sleep(5)
    }

    /** One step of the host: a new call into the page, a main looper task, or what the app asked Android for. */
    private fun step(): Boolean {
        val script = web.lastEvaluatedJavascript
        if (script != null && script !== lastSeen) {
            lastSeen = script
            pageCalls += script
            onPageCall(script)
            return true
        }
        val looper = shadowOf(Looper.getMainLooper())
        if (!looper.isIdle) {
            looper.runOneTask()
            return true
        }
        val screen = shadowOf(activity).nextStartedActivityForResult
        if (screen != null) {
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null)
            return true
        }
        startService(shadowOf(activity.application).nextStartedService ?: return false)
        return true
    }

    fun startService(intent: Intent) {
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        controller.withIntent(intent).startCommand(0, ++startId)
        if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
    }

    @Test
    fun run() {
        launch()
        onPageCall = { println(it) }
        System.`in`.bufferedReader().forEachLine { line ->
            val text = line.trim()
            if (text.isEmpty()) return@forEachLine
            call(text.substringBefore(' '), text.substringAfter(' ', "{}")).optString("host").let { if (it.isNotEmpty()) println("host: $it") }
            settle()
        }
    }
}
