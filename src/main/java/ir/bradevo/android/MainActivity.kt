/*
 * Shows the bundled page in a WebView with NativeBridge attached as window.NativeBridge, and hands
 * the bridge's answers and update progress to the page's onNativeResult and onUpdateProgress on the
 * UI thread. connectVpn asks for the VPN permission when the system wants it and starts
 * FluxVpnService once it is given.
 */
package ir.bradevo.android

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.webkit.WebView
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    private var pendingServerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.setBackgroundColor(getColor(R.color.bg))
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(NativeBridge(this), "NativeBridge")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    fun deliverNativeResult(callbackId: String, payload: JSONObject) =
        page("onNativeResult(${JSONObject.quote(callbackId)}, $payload)")

    fun emitUpdateProgress(pct: Int) = page("onUpdateProgress($pct)")

    private fun page(script: String) = runOnUiThread { web.evaluateJavascript(script, null) }

    fun connectVpn(serverId: String): JSONObject {
        val server = FluxApp.app().servers.find(serverId) ?: throw ApiException(404, "server-not-found")
        VpnRuntime.update("connecting", server)
        val consent = VpnService.prepare(this)
        if (consent == null) startVpn(serverId) else {
            pendingServerId = serverId
            startActivityForResult(consent, REQUEST_VPN)
        }
        return VpnRuntime.snapshot()
    }

    fun disconnectVpn() {
        startService(Intent(this, FluxVpnService::class.java).setAction(FluxVpnService.ACTION_STOP))
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val serverId = pendingServerId
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK && serverId != null) startVpn(serverId)
        else if (requestCode == REQUEST_VPN) VpnRuntime.update("idle", null)
        pendingServerId = null
    }

    private fun startVpn(serverId: String) {
        startForegroundService(Intent(this, FluxVpnService::class.java).putExtra(FluxVpnService.EXTRA_SERVER_ID, serverId))
    }

    private companion object {
        const val REQUEST_VPN = 7
    }
}
