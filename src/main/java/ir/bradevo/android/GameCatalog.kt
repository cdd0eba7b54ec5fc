/*
 * The bundled game catalog: load reads assets/games.json once at start, json hands the page a copy
 * and list gives the entries whose ids a selection may hold.
 */
package ir.bradevo.android

import android.content.Context
import org.json.JSONArray

object GameCatalog {
    class Game(val id: String, val name: String)

    @Volatile private var games = JSONArray()

    fun load(context: Context) {
        games = JSONArray(context.assets.open("games.json").bufferedReader().use { it.readText() })
    }

    fun json(): JSONArray = JSONArray(games.toString())

    fun list(): List<Game> = (0 until games.length()).mapNotNull { games.optJSONObject(it) }.map { Game(it.optString("id"), it.optString("name")) }
}
