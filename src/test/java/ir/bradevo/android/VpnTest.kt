package ir.bradevo.android

import android.content.Intent
import com.mivilix.engine.ShadowEngine
import ir.bradevo.stubs.AppHost
import ir.bradevo.stubs.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val host = AppHost().launch().apply { call("auth.register", """{"email":"vpn${System.nanoTime()}@example.org","password":"secret123"}""") }

    private fun connect(): JSONObject {
        assertEquals("connecting", host.call("vpn.connect", """{"serverId":"de-1"}""").getJSONObject("data").getString("state"))
        host.settle()
        return host.call("vpn.status").getJSONObject("data")
    }

    private fun lastHeartbeatState() = Backend.heartbeats.last().getString("state")

    @Test
    fun connectRunsTheEngineInTheForeground() {
        val status = connect()
        assertEquals("connected", status.getString("state"))
        assertEquals("de-1", status.getString("serverId"))
        val service = host.services.values.single().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Connected", shadowOf(notification).contentText)
        assertEquals("Disconnect", notification.actions[0].title)
        assertTrue(JSONObject(ShadowEngine.runConfig).getJSONArray("inbounds").toString().contains("fnet0"))
        assertTrue(ShadowEngine.runFd >= 0)
        assertNotNull(ShadowEngine.assetPath)
        assertEquals("connected", lastHeartbeatState())
        assertEquals("de-1", Backend.heartbeats.last().getString("serverId"))
    }

    @Test
    fun connectStartsOnceTheUserAllowsTheVpn() {
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
        try {
            assertEquals("connected", connect().getString("state"))
        } finally {
            ShadowVpnService.setPrepareResult(null)
        }
    }

    @Test
    fun disconnectStopsTheServiceAndSendsItsHeartbeat() {
        connect()
        val service = host.services.values.single().get()
        host.call("vpn.disconnect")
        host.settle()
        assertEquals("idle", host.call("vpn.status").getJSONObject("data").getString("state"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("idle", lastHeartbeatState())
        assertEquals(false, com.mivilix.engine.Engine.isRunning())
    }

    @Test
    fun theNotificationsDisconnectStopsIt() {
        connect()
        val service = host.services.values.single().get()
        val action = shadowOf(service).lastForegroundNotification.actions[0]
        host.startService(shadowOf(action.actionIntent).savedIntent)
        host.settle()
        assertEquals("idle", host.call("vpn.status").getJSONObject("data").getString("state"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectToAnUnknownServerAnswersNotFound() {
        assertEquals("server-not-found", host.call("vpn.connect", """{"serverId":"xx"}""").getString("error"))
    }
}
