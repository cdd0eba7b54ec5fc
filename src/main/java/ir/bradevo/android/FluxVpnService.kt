/*
 * The app's VpnService over the Go engine. A start with a server id copies the engine's data
 * files, writes the server's tun config and has the engine check it, opens the tun interface and
 * runs the engine on it off the main thread, in the foreground with a notification whose
 * Disconnect action stops it. Each state change goes to VpnRuntime, the notification and, as a
 * heartbeat, to the API; a failed heartbeat is only logged.
 */
package ir.bradevo.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.mivilix.engine.Engine
import java.io.File
import java.io.IOException

class FluxVpnService : VpnService() {
    companion object {
        const val EXTRA_SERVER_ID = "serverId"
        const val ACTION_STOP = "ir.bradevo.android.action.STOP_VPN"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }

    private var tun: ParcelFileDescriptor? = null
    private var server: Server? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.vpn_channel_description) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            disconnect()
            return START_NOT_STICKY
        }
        val server = FluxApp.app().servers.find(intent?.getStringExtra(EXTRA_SERVER_ID))
        if (server == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        this.server = server
        publish("connecting")
        FluxApp.io.execute { connect(server) }
        return START_STICKY
    }

    private fun connect(server: Server) {
        try {
            Engine.setAssetPath(FnetAssets.ensure(this).absolutePath)
            val config = File(filesDir, "tun-config.json")
            config.writeText(FluxApp.app().servers.buildTunConfig(server))
            Engine.testConfig(config.absolutePath)
            val fd = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress("198.18.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("198.18.0.2")
                .setMtu(1500)
                .establish() ?: throw IOException("vpn-not-prepared")
            tun = fd
            Engine.setLogger { Log.i("FluxEngine", it) }
            Engine.setProtectController { protect(it) }
            Engine.run(config.absolutePath, fd.fd)
            publish("connected")
        } catch (e: Exception) {
            Log.w("FluxVpn", "connect failed: ${e.message}")
            closeTun()
            publish("error", e.message ?: e.toString())
        }
    }

    private fun disconnect() {
        try {
            Engine.stop()
        } catch (e: Exception) {
            Log.w("FluxVpn", "engine stop failed: ${e.message}")
        }
        closeTun()
        publish("idle")
        server = null
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun closeTun() {
        try { tun?.close() } catch (_: IOException) {}
        tun = null
    }

    private fun publish(state: String, error: String? = null) {
        val server = server
        VpnRuntime.update(state, server.takeIf { state != "idle" }, error)
        startForeground(NOTIFICATION_ID, notification(state))
        FluxApp.io.execute {
            try {
                FluxApp.app().api.heartbeat(server?.id, server?.name, state, null)
            } catch (e: Exception) {
                Log.w("FluxVpn", "heartbeat failed: ${e.message}")
            }
        }
    }

    private fun notification(state: String): Notification {
        val text = when (state) {
            "connecting" -> R.string.vpn_connecting
            "connected" -> R.string.vpn_connected
            "error" -> R.string.vpn_error
            else -> R.string.vpn_stopped
        }
        val stop = PendingIntent.getService(this, 0, Intent(this, FluxVpnService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(server?.name ?: getString(R.string.app_name))
            .setContentText(getString(text))
            .setOngoing(state != "idle")
        if (state != "idle") builder.addAction(Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_notification), getString(R.string.vpn_disconnect), stop).build())
        return builder.build()
    }
}
