/*
 * Routes string-named actions from a JavaScript page to native work and answers each one through
 * MainActivity.deliverNativeResult under the caller's callback id. request parses the payload and
 * then handles the action in one of three ways: it answers at once, hands the work to the
 * FluxApp.io executor through async, or posts it to the UI thread for VPN and finish actions.
 * Answers are envelopes built by ok or fail, and codeFor turns exceptions into short error codes.
 * Session, server choice, game selection and settings are read and written through
 * FluxApp.app().prefs and servers, so each reply shows that shared state at the moment it is
 * built.
 */
package ir.bradevo.android

import android.util.Log
import android.webkit.JavascriptInterface
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

class NativeBridge(private val activity: MainActivity) {
  @JavascriptInterface
  fun request(action: String, rawPayload: String, callbackId: String) {
    // A blank or malformed payload becomes an empty object, so handlers read missing keys as
    // optString's empty string instead of failing here.
    val payload = try {
      if (rawPayload.isBlank()) JSONObject() else JSONObject(rawPayload)
    } catch (e: Exception) {
      JSONObject()
    }
    // This catch only sees errors thrown during synchronous dispatch; work given to async or
    // runOnUiThread runs later and has its own catch.
    try {
      when (action) {
        "app.init" -> respond(callbackId, ok(appState()))
        "auth.login" -> async(callbackId) { login(payload) }
        "auth.register" -> async(callbackId) { register(payload) }
        "auth.restore" -> async(callbackId) { restore() }
        "auth.logout" -> async(callbackId) { logout() }
        "servers.refresh" -> async(callbackId) { refreshServers() }
        "servers.ping" -> async(callbackId) { ping(payload.optString("id")) }
        "games.list" -> respond(callbackId, ok(GameCatalog.json()))
        "selection.get" -> respond(callbackId, ok(selectionJson()))
        "selection.set" -> {
          // Saving comes first so the reply shows the filtered set that was actually stored.
          saveSelection(payload.optJSONArray("ids"))
          respond(callbackId, ok(selectionJson()))
        }
        "vpn.connect" -> activity.runOnUiThread {
          // A connect failure is answered as a fail envelope instead of escaping the posted
          // runnable.
          try {
            respond(callbackId, ok(activity.connectVpn(payload.optString("serverId"))))
          } catch (e: Exception) {
            respond(callbackId, fail(e))
          }
        }
        "vpn.disconnect" -> activity.runOnUiThread {
          activity.disconnectVpn()
          respond(callbackId, ok(VpnRuntime.snapshot()))
        }
        "vpn.status" -> respond(callbackId, ok(VpnRuntime.snapshot()))
        "settings.get" -> respond(callbackId, ok(settingsJson()))
        "settings.save" -> {
          saveSettings(payload)
          respond(callbackId, ok(settingsJson()))
        }
        "update.check" -> async(callbackId) {
          // A null result from check is reported as not available, with the installed version in
          // both version and current.
          val info = UpdateManager.check()
          JSONObject()
            .put("available", info?.available ?: false)
            .put("version", info?.version ?: UpdateManager.currentVersion())
            .put("notes", info?.notes ?: "")
            .put("current", UpdateManager.currentVersion())
        }
        "update.install" -> async(callbackId) {
          // Progress reaches the page through emitUpdateProgress, apart from this callback, which
          // answers only after installLatest returns.
          UpdateManager.installLatest(activity) { pct -> activity.emitUpdateProgress(pct) }
          JSONObject().put("installing", true)
        }
        "app.finish" -> activity.runOnUiThread { activity.finish() }
        "app.log" -> {
          Log.w("FluxWeb", payload.optString("message"))
          respond(callbackId, ok(true))
        }
        else -> respond(callbackId, fail("unknown-action", action))
      }
    } catch (e: Exception) {
      respond(callbackId, fail(e))
    }
  }

  /**
   * Gathers the full startup state synchronously on the calling thread for app.init.
   */
  private fun appState(): JSONObject {
    val app = FluxApp.app()
    return JSONObject()
      .put("version", UpdateManager.currentVersion())
      .put("versionName", BuildConfig.VERSION_NAME)
      .put("authed", app.prefs.hasSession())
      .put("user", app.prefs.user() ?: JSONObject.NULL)
      .put("games", GameCatalog.json())
      .put("selection", selectionJson())
      .put("settings", settingsJson())
      .put("serverCount", app.servers.servers.size)
      .put("selectedServerId", app.prefs.selectedServerId ?: JSONObject.NULL)
      .put("vpn", VpnRuntime.snapshot())
  }

  private fun login(payload: JSONObject): JSONObject {
    val app = FluxApp.app()
    val email = payload.optString("email").trim().lowercase()
    val password = payload.optString("password")
    if (email.isBlank() || password.isBlank()) throw ApiException(400, "missing-fields")
    val result = app.api.login(email, password)
    val user = result.optJSONObject("user") ?: app.api.me()
    app.prefs.saveUser(user)
    return sessionPayload(user, refreshServersSafely(app))
  }

  private fun register(payload: JSONObject): JSONObject {
    val app = FluxApp.app()
    val email = payload.optString("email").trim().lowercase()
    val password = payload.optString("password")
    // A blank email and a password under 8 characters both give the same weak-password code.
    if (email.isBlank() || password.length < 8) throw ApiException(400, "weak-password")
    val result = app.api.register(email, password)
    val user = result.optJSONObject("user") ?: app.api.me()
    app.prefs.saveUser(user)
    return sessionPayload(user, refreshServersSafely(app))
  }

  private fun restore(): JSONObject {
    val app = FluxApp.app()
    // Without stored tokens the server list is cleared; a null from api.restore also reports
    // signed out, but leaves the list as it is.
    if (!app.prefs.hasSession()) {
      app.servers.clear()
      return JSONObject().put("authed", false)
    }
    val user = app.api.restore()
      ?: return JSONObject().put("authed", false)
    app.prefs.saveUser(user)
    return sessionPayload(user, refreshServersSafely(app))
  }

  private fun logout(): JSONObject {
    val app = FluxApp.app()
    app.api.logout()
    app.servers.clear()
    return JSONObject().put("ok", true)
  }

  /**
   * Unlike refreshServersSafely, errors here reach async and are answered as fail.
   */
  private fun refreshServers(): JSONObject {
    val app = FluxApp.app()
    val servers = app.servers.refresh()
    return JSONObject()
      .put("servers", app.servers.credentialSummary())
      .put("count", servers.size)
  }

  /**
   * Swallows refresh errors and returns an empty list, so a sign-in still succeeds with
   * serverCount 0.
   */
  private fun refreshServersSafely(app: FluxApp): List<Server> =
    try {
      app.servers.refresh()
    } catch (e: Exception) {
      Log.w("FluxNative", "server refresh failed: ${e.message}")
      emptyList()
    }

  private fun sessionPayload(user: JSONObject?, servers: List<Server>): JSONObject {
    val app = FluxApp.app()
    // The stored server id is kept while app.servers still finds it; otherwise the first refreshed
    // server is used. With stored id "b" gone and servers [a, c], a is chosen and written back.
    val selected = app.prefs.selectedServerId?.let { app.servers.find(it) } ?: servers.firstOrNull()
    if (selected != null) app.prefs.selectedServerId = selected.id
    return JSONObject()
      .put("authed", true)
      .put("user", user ?: JSONObject.NULL)
      .put("servers", app.servers.credentialSummary())
      .put("serverCount", servers.size)
      .put("selectedServerId", selected?.id ?: JSONObject.NULL)
      .put("selection", selectionJson())
      .put("settings", settingsJson())
      .put("vpn", VpnRuntime.snapshot())
  }

  private fun ping(id: String): JSONObject {
    // An unknown id gives 404 and a blank or "unknown" host gives 400, both before any socket is
    // opened.
    val server = FluxApp.app().servers.find(id) ?: throw ApiException(404, "server-not-found")
    if (server.host.isBlank() || server.host == "unknown") throw ApiException(400, "server-endpoint")
    // Latency covers opening and closing a TCP connection to the server
    val started = System.nanoTime()
    // The connect times out after 4000 ms; codeFor reports a timeout as "timeout" and an
    // unresolved host as "network".
    Socket().use { socket ->
      socket.connect(InetSocketAddress(server.host, server.port), 4_000)
    }
    // Integer division truncates, so 23,900,000 ns becomes 23 ms.
    val latency = ((System.nanoTime() - started) / 1_000_000L).toInt()
    return JSONObject().put("id", server.id).put("latency", latency)
  }

  private fun selectionJson(): JSONArray {
    val json = JSONArray()
    FluxApp.app().prefs.selectedGames().forEach(json::put)
    return json
  }

  private fun saveSelection(ids: JSONArray?) {
    // A missing ids array clears the stored selection.
    if (ids == null) {
      FluxApp.app().prefs.saveSelectedGames(emptySet())
      return
    }
    // Only ids present in the game catalog are kept
    val known = GameCatalog.list().map { it.id }.toSet()
    // Entries are read as strings, unknown ids are dropped, and the linked set removes duplicates
    // in first-seen order: ["a","x","a"] with only a known gives {a}.
    val selected = (0 until ids.length()).mapNotNullTo(linkedSetOf()) { index ->
      ids.optString(index).takeIf { it in known }
    }
    FluxApp.app().prefs.saveSelectedGames(selected)
  }

  private fun settingsJson(): JSONObject {
    val app = FluxApp.app()
    return JSONObject()
      .put("accent", app.prefs.accent)
      .put("selectedServerId", app.prefs.selectedServerId ?: JSONObject.NULL)
  }

  private fun saveSettings(payload: JSONObject) {
    val app = FluxApp.app()
    val accent = payload.optString("accent")
    // An accent outside these four, or a blank one, leaves the stored accent unchanged.
    if (accent in setOf("silver", "ember", "frost", "violet")) app.prefs.accent = accent
    val selected = payload.optString("selectedServerId")
    // A blank or unknown server id is ignored, so this path can never clear the selection.
    if (selected.isNotBlank() && app.servers.find(selected) != null) app.prefs.selectedServerId = selected
  }

  private fun async(callbackId: String, block: () -> Any?) {
    // The block runs on the shared io executor; its result goes through ok, and any Exception it
    // throws goes through fail.
    FluxApp.io.execute {
      try {
        respond(callbackId, ok(block()))
      } catch (e: Exception) {
        respond(callbackId, fail(e))
      }
    }
  }

  private fun respond(callbackId: String, payload: JSONObject) {
    activity.deliverNativeResult(callbackId, payload)
  }

  private fun ok(data: Any?): JSONObject =
    JSONObject().put("ok", true).put("data", data.toJsonValue())

  private fun fail(error: Exception): JSONObject =
    fail(codeFor(error), error.message)

  private fun fail(code: String, message: String? = null): JSONObject =
    JSONObject().put("ok", false).put("error", code).apply { if (!message.isNullOrBlank()) put("message", message) }

  private fun codeFor(error: Exception): String = when (error) {
    is ApiException -> error.code
    is SocketTimeoutException -> "timeout"
    is UnknownHostException -> "network"
    else -> "failed"
  }

  /**
   * null becomes JSONObject.NULL so the data key is still present; types org.json cannot hold
   * directly are sent as their toString text.
   */
  private fun Any?.toJsonValue(): Any = when (this) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray, is String, is Number, is Boolean -> this
    else -> toString()
  }
}
