package ir.bradevo.android

import ir.bradevo.stubs.AppHost
import ir.bradevo.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val host = AppHost().launch()
    private val email = "user${System.nanoTime()}@example.org"
    private val app get() = FluxApp.app()

    private fun register() = host.call("auth.register", """{"email":"$email","password":"secret123"}""")

    @Test
    fun registerStoresTheSessionAndListsServers() {
        val data = register().getJSONObject("data")
        assertEquals(email, data.getJSONObject("user").getString("email"))
        assertEquals(2, data.getInt("serverCount"))
        assertEquals("de-1", data.getString("selectedServerId"))
        assertTrue(app.prefs.hasSession())
        assertEquals("email-taken", register().getString("error"))
        assertEquals("weak-password", host.call("auth.register", """{"email":"x$email","password":"secret1"}""").getString("error"))
    }

    @Test
    fun loginChecksFieldsAndPassword() {
        register()
        app.prefs.clearSession()
        assertEquals("missing-fields", host.call("auth.login", """{"email":" ","password":"secret123"}""").getString("error"))
        assertEquals("invalid-credentials", host.call("auth.login", """{"email":"$email","password":"wrong-one"}""").getString("error"))
        assertFalse(app.prefs.hasSession())
        val data = host.call("auth.login", """{"email":"${email.uppercase()}","password":"secret123"}""").getJSONObject("data")
        assertTrue(data.getBoolean("authed"))
        assertEquals(email, app.prefs.user()!!.getString("email"))
    }

    @Test
    fun restoreRefreshesAnExpiredTokenOnceAndRetries() {
        System.setProperty("stub.token.ttl.ms", "150")
        try {
            register()
        } finally {
            System.clearProperty("stub.token.ttl.ms")
        }
        Thread.sleep(300)
        val before = Backend.requests.size
        val data = host.call("auth.restore").getJSONObject("data")
        assertEquals(email, data.getJSONObject("user").getString("email"))
        assertEquals(listOf("GET /api/me", "POST /api/auth/refresh", "GET /api/me"), Backend.requests.drop(before).take(3))
    }

    @Test
    fun restoreWithoutOrWithARevokedSessionAnswersSignedOut() {
        assertFalse(host.call("auth.restore").getJSONObject("data").getBoolean("authed"))
        register()
        app.prefs.accessToken = "revoked"
        app.prefs.refreshToken = "revoked"
        assertFalse(host.call("auth.restore").getJSONObject("data").getBoolean("authed"))
        assertFalse(app.prefs.hasSession())
    }

    @Test
    fun logoutClearsSessionAndServersAndRevokesTheToken() {
        register()
        val token = app.prefs.accessToken!!
        assertTrue(host.call("auth.logout").getJSONObject("data").getBoolean("ok"))
        assertFalse(app.prefs.hasSession())
        assertNull(app.prefs.selectedServerId)
        assertEquals(0, app.servers.servers.size)
        app.prefs.saveSession(token, null, null)
        assertEquals(401, try { app.api.me(); 0 } catch (e: ApiException) { e.status })
    }

    @Test
    fun configsListsTheAccountsServers() {
        register()
        val servers = app.api.configs()
        assertEquals(2, servers.length())
        assertEquals("Frankfurt", servers.getJSONObject(0).getString("name"))
    }
}
