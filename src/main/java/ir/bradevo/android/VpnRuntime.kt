/*
 * The VPN state that the service, the bridge and the activity share: idle, connecting, connected
 * or error, with the server and, for an error, its message. snapshot reads all of it at once.
 */
package ir.bradevo.android

import org.json.JSONObject

object VpnRuntime {
    private var state = "idle"
    private var server: Server? = null
    private var error: String? = null

    @Synchronized
    fun update(state: String, server: Server?, error: String? = null) {
        this.state = state
        this.server = server
        this.error = error
    }

    @Synchronized
    fun snapshot(): JSONObject = JSONObject()
        .put("state", state)
        .put("serverId", server?.id ?: JSONObject.NULL)
        .put("serverName", server?.name ?: JSONObject.NULL)
        .put("error", error ?: JSONObject.NULL)
}
