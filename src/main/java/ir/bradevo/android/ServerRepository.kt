/*
 * Turns the server list in the decrypted UI catalog into Server objects, and builds per-server
 * tunnel configs for the Android VPN service. refresh pulls the catalog through UiCatalog.load and
 * fills in missing ids, names, hosts, ports and country codes from each entry's embedded config.
 * It then swaps in the whole list in one assignment, and find and selected read that snapshot.
 * buildTunConfig copies a server's config and rewrites or adds its tun inbound through androidTun,
 * leaving the stored config unchanged.
 */
package ir.bradevo.android

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ServerRepository(private val api: ApiClient) {
    /**
     * Volatile so readers on other threads see the latest list without taking the refresh lock;
     * the list is replaced as a whole rather than edited in place.
     */
    @Volatile
    var servers: List<Server> = emptyList()
        private set

    fun clear() {
        servers = emptyList()
    }

    /**
     * Synchronized so two refreshes cannot interleave. The forced load tries the network first,
     * then falls back to the in-memory or disk copy, and throws IOException only when none of them
     * exists.
     */
    @Synchronized
    @Throws(IOException::class)
    fun refresh(): List<Server> {
        val payload = UiCatalog.load(force = true)
        val array = payload.optJSONArray("servers") ?: JSONArray()
        val next = mutableListOf<Server>()
        for (index in 0 until array.length()) {
            // Entries that are not objects, or whose config is missing, blank or unparsable, are
            // skipped, but index still counts them, so default ids follow the array position.
            val item = array.optJSONObject(index) ?: continue
            val config = parseConfig(item.opt("config")) ?: continue
            val endpoint = endpoint(config)
            // A blank id becomes the 1-based position, e.g. index 2 gives "server-3". Duplicate
            // ids are kept, and find returns the first one.
            val id = item.optString("id").ifBlank { "server-${index + 1}" }
            val name = item.optString("name").ifBlank { id }
            val host = item.optString("host").trim().ifBlank { endpoint.first }
            // A missing, zero or negative port falls back to the endpoint port, e.g. "port": 0
            // with a vnext port of 8443 gives 8443.
            val port = if (item.optInt("port", 0) > 0) item.optInt("port") else endpoint.second
            // The country comes from countryCode, then country, then the config's countryCode;
            // cleanCountry turns blanks and the text "null" into null.
            val countryCode = cleanCountry(item.optString("countryCode").ifBlank { item.optString("country") }.ifBlank { config.optString("countryCode") })
            next += Server(id, name, host, port, countryCode, config, item.optBoolean("isDefault", false), item.optString("source").ifBlank { "catalog" })
        }
        // The new list is published only after the whole array is processed, so readers never see
        // a partly built list.
        servers = next
        return servers
    }

    /**
     * A blank or null id matches nothing.
     */
    fun find(id: String?): Server? = if (id.isNullOrBlank()) null else servers.firstOrNull { it.id == id }

    /**
     * Falls back to the first server when the saved id is unset or no longer in the list; returns
     * null only when the list is empty.
     */
    fun selected(): Server? = find(FluxApp.app().prefs.selectedServerId) ?: servers.firstOrNull()

    /**
     * Lists each server's metadata without its config, writing JSON null for a missing country or
     * source.
     */
    @Throws(JSONException::class)
    fun credentialSummary(): JSONArray = JSONArray().also { out -> servers.forEach { out.put(JSONObject().put("id", it.id).put("name", it.name).put("countryCode", it.countryCode ?: JSONObject.NULL).put("isDefault", it.isDefault).put("source", it.source ?: JSONObject.NULL)) } }

    /**
     * Re-parsing the serialized config gives a deep copy, so rewriting inbounds never touches
     * server.config. Every tun inbound, matched case-insensitively, is rebuilt in place and the
     * other inbounds keep their order. If there is no tun inbound, a default one is appended.
     */
    @Throws(JSONException::class)
    fun buildTunConfig(server: Server): String {
        val config = JSONObject(server.config.toString())
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        val cleaned = JSONArray()
        var hasTun = false
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            if (inbound.optString("protocol").equals("tun", ignoreCase = true)) {
                hasTun = true
                cleaned.put(androidTun(inbound))
            } else {
                cleaned.put(inbound)
            }
        }
        if (!hasTun) cleaned.put(androidTun(null))
        config.put("inbounds", cleaned)
        return config.toString()
    }

    /**
     * Keeps an existing tag (default "tun-in") and forces the interface name, description and MTU
     * 1500. It strips the gateway and auto* routing options, and fills dns and sniffing only when
     * they are absent. Settings are copied first, so the input object is not changed.
     */
    @Throws(JSONException::class)
    private fun androidTun(inbound: JSONObject?): JSONObject {
        val out = if (inbound == null) JSONObject() else JSONObject(inbound.toString())
        out.put("tag", out.optString("tag", "tun-in"))
        out.put("protocol", "tun")
        val settings = out.optJSONObject("settings")?.let { JSONObject(it.toString()) } ?: JSONObject()
        settings.put("name", "fnet0")
        settings.put("desc", "Android VpnService")
        settings.put("mtu", 1500)
        settings.remove("gateway")
        settings.remove("autoSystemRoutingTable")
        settings.remove("autoSystemWfpBlockLeak")
        settings.remove("autoSystemDnsToGateway")
        settings.remove("autoOutboundsInterface")
        if (!settings.has("dns")) settings.put("dns", JSONArray().put("198.18.0.2"))
        out.put("settings", settings)
        if (!out.has("sniffing")) out.put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))
        return out
    }

    /**
     * Trims the value and treats a blank or the literal "null" (any case) as no country, e.g. "
     * null " gives null and " IR " gives "IR".
     */
    private fun cleanCountry(value: String?): String? = value?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    /**
     * Accepts the config either as an embedded object or as JSON text; blank or malformed text
     * yields null, which makes refresh skip the entry.
     */
    private fun parseConfig(value: Any?): JSONObject? = when (value) {
        is JSONObject -> value
        is String -> if (value.isBlank()) null else try { JSONObject(value) } catch (e: Exception) { null }
        else -> null
    }

    /**
     * Looks for the first outbound whose settings.vnext[0] has a non-blank address; the port
     * defaults to 443.
     */
    private fun endpoint(config: JSONObject): Pair<String, Int> {
        val outbounds = config.optJSONArray("outbounds") ?: JSONArray()
        var host = ""
        var port = 443
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            val settings = outbound.optJSONObject("settings") ?: continue
            val vnext = settings.optJSONArray("vnext") ?: continue
            val target = vnext.optJSONObject(0) ?: continue
            host = target.optString("address", "")
            port = target.optInt("port", 443)
            if (host.isNotBlank()) break
        }
        if (host !in setOf("127.0.0.1", "localhost") && host.isNotBlank()) return host to port
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            val settings = inbound.optJSONObject("settings") ?: continue
            val candidate = settings.optString("address", "")
            if (candidate.isNotBlank() && candidate != "127.0.0.1") return candidate to settings.optInt("port", port)
        }
        // With nothing usable, the result is e.g. ("unknown", 443) for a config with no outbounds,
        // or the loopback host itself.
        return (host.ifBlank { "unknown" }) to port
    }
}
