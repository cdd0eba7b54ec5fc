package ir.bradevo.android

import ir.bradevo.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = AppHost().launch()

    @Test
    fun appInitAnswersTheStartState() {
        assertEquals("BradeVo", host.activity.getString(R.string.app_name))
        val init = host.call("app.init").getJSONObject("data")
        assertEquals(2018, init.getInt("version"))
        assertEquals("2.1.8", init.getString("versionName"))
        assertFalse(init.getBoolean("authed"))
        assertEquals(4, init.getJSONArray("games").length())
        assertEquals("silver", init.getJSONObject("settings").getString("accent"))
        assertEquals("idle", init.getJSONObject("vpn").getString("state"))
    }

    @Test
    fun selectionKeepsOnlyKnownGames() {
        assertEquals("pubg-mobile", host.call("games.list").getJSONArray("data").getJSONObject(0).getString("id"))
        val set = host.call("selection.set", """{"ids":["free-fire","nope","free-fire"]}""")
        assertEquals("""["free-fire"]""", set.getJSONArray("data").toString())
        assertEquals("""["free-fire"]""", host.call("selection.get").getJSONArray("data").toString())
    }

    @Test
    fun settingsTakeOnlyKnownAccentsAndServers() {
        assertEquals("ember", host.call("settings.save", """{"accent":"ember"}""").getJSONObject("data").getString("accent"))
        val kept = host.call("settings.save", """{"accent":"pink","selectedServerId":"nowhere"}""").getJSONObject("data")
        assertEquals("ember", kept.getString("accent"))
        assertTrue(kept.isNull("selectedServerId"))
        assertEquals("ember", host.call("settings.get").getJSONObject("data").getString("accent"))
    }

    @Test
    fun appActionsLogFinishAndRejectUnknownOnes() {
        assertTrue(host.call("app.log", """{"message":"hi"}""").getBoolean("ok"))
        val unknown = host.call("bogus")
        assertEquals("unknown-action", unknown.getString("error"))
        assertEquals("bogus", unknown.getString("message"))
        host.call("app.finish")
        assertTrue(host.activity.isFinishing)
    }
}
