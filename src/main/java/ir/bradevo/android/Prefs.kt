/*
 * Keeps session tokens, the cached user, the chosen server, the accent, the game selection and the
 * last update check time in one private SharedPreferences file. Every write uses apply, so the
 * value is readable in memory at once and saved to disk later. hasSession counts either token
 * alone as a session. clearSession drops the tokens, user and server together but keeps the
 * accent, games and update time.
 */
package ir.bradevo.android

import android.content.Context
import org.json.JSONObject

class Prefs(context: Context) {
  private val sp = context.getSharedPreferences("bradevo", Context.MODE_PRIVATE)
  /**
   * Setting null stores null through putString, which removes the key.
   */
  var accessToken: String?
    get() = sp.getString("access", null)
    set(value) = sp.edit().putString("access", value).apply()
  var refreshToken: String?
    get() = sp.getString("refresh", null)
    set(value) = sp.edit().putString("refresh", value).apply()
  var userJson: String?
    get() = sp.getString("user", null)
    set(value) = sp.edit().putString("user", value).apply()
  var selectedServerId: String?
    get() = sp.getString("server", null)
    set(value) = sp.edit().putString("server", value).apply()
  /**
   * Falls back to "silver" when nothing is stored.
   */
  var accent: String
    get() = sp.getString("accent", "silver") ?: "silver"
    set(value) = sp.edit().putString("accent", value).apply()
  var lastUpdateCheck: Long
    get() = sp.getLong("lastUpdateCheck", 0L)
    set(value) = sp.edit().putLong("lastUpdateCheck", value).apply()

  fun selectedGames(): Set<String> =
    sp.getStringSet("games", emptySet())?.toSet() ?: emptySet()

  fun saveSelectedGames(ids: Set<String>) {
    sp.edit().putStringSet("games", ids.toSet()).apply()
  }

  fun saveSession(access: String, refresh: String?, user: JSONObject?) {
    // All three keys go in one edit, so they are saved together; a null refresh or user removes
    // that key.
    sp.edit()
      .putString("access", access)
      .putString("refresh", refresh)
      .putString("user", user?.toString())
      .apply()
  }

  fun saveUser(user: JSONObject) {
    sp.edit().putString("user", user.toString()).apply()
  }

  /**
   * Stored text that does not parse as JSON yields null instead of throwing.
   */
  fun user(): JSONObject? = userJson?.let {
    try {
      JSONObject(it)
    } catch (e: Exception) {
      null
    }
  }

  fun hasSession(): Boolean = !accessToken.isNullOrBlank() || !refreshToken.isNullOrBlank()

  fun clearSession() {
    sp.edit().remove("access").remove("refresh").remove("user").remove("server").apply()
  }
}
