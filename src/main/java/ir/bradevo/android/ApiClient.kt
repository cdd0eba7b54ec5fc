/*
 * Wraps a JSON-over-HTTP service and keeps its login session in Prefs. Login and register store
 * the returned access and refresh tokens. Authorized calls send the access token, and after a 401
 * they refresh it once and retry. Every request goes through raw, which turns any non-2xx reply
 * into an ApiException carrying the server's error code. A lock lets only one thread run a refresh
 * at a time.
 */
package ir.bradevo.android

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient(private val prefs: Prefs) {
    private val base  = BuildConfig.API_BASE.trimEnd('/')
    private val lock  = Object()
    /**
     * saveLogin throws if the reply has no access token, so a successful return always means a
     * session was stored.
     */
    fun login(email: String, password: String): JSONObject { val r = raw("POST","/auth/login", JSONObject().put("email",email).put("password",password), null); saveLogin(r); return r }
    fun register(email: String, password: String): JSONObject { val r = raw("POST","/auth/register", JSONObject().put("email",email).put("password",password), null); saveLogin(r); return r }
    fun me() = authorized("GET","/me", null)
    fun configs(): JSONArray = authorized("GET","/configs", null).optJSONArray("servers") ?: JSONArray()
    /**
     * Null arguments are sent as explicit JSON nulls so every key is present in the body, and
     * configId is always null.
     */
    fun heartbeat(serverId: String?, serverName: String?, state: String, latency: Int?) = authorized("POST","/heartbeat", JSONObject().put("configId", JSONObject.NULL).put("state",state).put("serverId", if(serverId==null) JSONObject.NULL else serverId).put("serverName", if(serverName==null) JSONObject.NULL else serverName).put("latencyMs", if(latency==null) JSONObject.NULL else latency))
    /**
     * Server-side logout errors are swallowed, so the local session is always cleared.
     */
    fun logout() { val at = prefs.accessToken; if (!at.isNullOrBlank()) try { raw("POST","/auth/logout", JSONObject(), at) } catch (_: Exception) {} ; prefs.clearSession() }
    /**
     * Returns null when no session is stored, or when the server rejects it with 401 or 403, in
     * which case the session is also cleared; any other failure propagates.
     */
    @Throws(IOException::class, JSONException::class)
    fun restore(): JSONObject? { if (!prefs.hasSession()) return null; return try { me() } catch (e: ApiException) { if (e.status == 401 || e.status == 403) { prefs.clearSession(); null } else throw e } }
    fun clearSession() = prefs.clearSession()
    /**
     * With no stored access token it tries a refresh first. A 401 triggers one refresh and one
     * retry, and a second 401 propagates. For example, expired token, then 401, then refresh
     * returns a new token, then the retry succeeds.
     */
    @Throws(JSONException::class, IOException::class)
    fun authorized(method: String, path: String, body: JSONObject?): JSONObject { var at = prefs.accessToken?.ifBlank { null } ?: refreshAccess() ?: throw ApiException(401,"no-session"); return try { raw(method,path,body,at) } catch (e: ApiException) { if (e.status == 401) { at = refreshAccess() ?: throw ApiException(401,"session-expired"); raw(method,path,body,at) } else throw e } }
    /**
     * Returns null when there is no refresh token, when the response lacks an access token, or on
     * any ApiException; only 401 and 403 also clear the session. The old refresh token and stored
     * user are kept if the reply omits them.
     */
    @Throws(JSONException::class, IOException::class)
    private fun refreshAccess(): String? = synchronized(lock) { val rt = prefs.refreshToken?.ifBlank { null } ?: return null; val r = try { raw("POST","/auth/refresh", JSONObject().put("refresh",rt), null) } catch (e: ApiException) { if (e.status == 401 || e.status == 403) prefs.clearSession(); return null }; val na = r.optString("access",""); if (na.isNotBlank()) { prefs.saveSession(na, r.optString("refresh",rt), prefs.user()); na } else null }
    /**
     * A blank refresh token is stored as null rather than as an empty string.
     */
    @Throws(ApiException::class)
    private fun saveLogin(r: JSONObject) { val a = r.optString("access",""); if (a.isBlank()) throw ApiException(500,"bad-response"); val rt = r.optString("refresh","").ifBlank { null }; prefs.saveSession(a, rt, r.optJSONObject("user")) }
    @Throws(IOException::class)
    private fun raw(method: String, path: String, body: JSONObject?, bearer: String?): JSONObject {
        // The path is appended directly to the base, so paths must begin with a slash.
        val conn = URL("$base$path").openConnection() as HttpURLConnection
        // The identity encoding keeps response bodies uncompressed for the plain-text read below;
        // the Authorization header is added only for a non-blank token.
        conn.requestMethod = method; conn.connectTimeout = 15000; conn.readTimeout = 25000; conn.useCaches = false; conn.instanceFollowRedirects = true; conn.setRequestProperty("Accept","application/json"); conn.setRequestProperty("Accept-Encoding","identity"); conn.setRequestProperty("User-Agent","BradeVo-Android/${BuildConfig.VERSION_NAME}"); if (!bearer.isNullOrBlank()) conn.setRequestProperty("Authorization","Bearer $bearer")
        // The length is the UTF-8 byte count, not the character count; a non-ASCII character takes
        // two or more bytes.
        try { if (body != null) { conn.doOutput = true; conn.setRequestProperty("Content-Type","application/json; charset=utf-8"); val bytes = body.toString().toByteArray(StandardCharsets.UTF_8); conn.setFixedLengthStreamingMode(bytes.size); conn.outputStream.use { it.write(bytes) } }
            // An error reply uses its JSON "error" field, falling back to "http-<status>". A
            // missing error stream reads as empty, a blank success body yields an empty object,
            // and an unparsable success body becomes 502 bad-response.
            val status = conn.responseCode; val stream = if (status in 200..299) conn.inputStream else conn.errorStream; val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty(); if (status !in 200..299) { val code = try { JSONObject(text).optString("error","http-$status") } catch (_: Exception) { "http-$status" }; throw ApiException(status, code.ifBlank { "http-$status" }) }; return if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: Exception) { throw ApiException(502,"bad-response") }
        } finally { conn.disconnect() }
    }
}
