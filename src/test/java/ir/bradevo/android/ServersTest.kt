package ir.bradevo.android

import ir.bradevo.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val host = AppHost().launch()

    private fun withCatalogDown(block: () -> Unit) {
        System.setProperty("stub.catalog.down", "true")
        try { block() } finally { System.clearProperty("stub.catalog.down") }
    }

    /** As in a new process: no memory copy of the catalog, only the file cache. */
    private fun forgetMemoryCopy() = UiCatalog::class.java.getDeclaredField("memory").apply { isAccessible = true }.set(UiCatalog, null)

    @Test
    fun refreshDecryptsTheCatalogAndFallsBackToTheCache() {
        val data = host.call("servers.refresh").getJSONObject("data")
        assertEquals(2, data.getInt("count"))
        val first = FluxApp.app().servers.servers[0]
        assertEquals("de1.app-host.example", first.host)
        assertEquals("DE", first.countryCode)
        forgetMemoryCopy()
        withCatalogDown { assertEquals(2, host.call("servers.refresh").getJSONObject("data").getInt("count")) }
        FluxApp.app().cacheDir.resolve("ui-catalog.json").delete()
        forgetMemoryCopy()
        withCatalogDown {
            val failed = host.call("servers.refresh")
            assertEquals("failed", failed.getString("error"))
            assertEquals("catalog-unavailable", failed.getString("message"))
        }
    }

    @Test
    fun pingTimesAnAnsweringServerAndReportsTheOthers() {
        host.call("servers.refresh")
        assertTrue(host.call("servers.ping", """{"id":"de-1"}""").getJSONObject("data").getInt("latency") >= 0)
        val refused = host.call("servers.ping", """{"id":"nl-1"}""")
        assertEquals("failed", refused.getString("error"))
        assertTrue(refused.getString("message"), refused.getString("message").contains("refused"))
        assertEquals("server-not-found", host.call("servers.ping", """{"id":"xx"}""").getString("error"))
    }
}
