/*
 * Holds one catalog server entry: its display fields, resolved endpoint, raw JSON config and where
 * the entry came from.
 */
package ir.bradevo.android

import org.json.JSONObject

data class Server(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val countryCode: String?,
    val config: JSONObject,
    val isDefault: Boolean,
    val source: String?
)
