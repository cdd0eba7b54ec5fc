/*
 * Builds the process-wide objects in onCreate: Prefs first, then ApiClient over it, then
 * ServerRepository over the client, then the game catalog. instance, prefs, api and servers must
 * not be read before onCreate runs.
 */
package ir.bradevo.android

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Process-wide singletons. */
class FluxApp : Application() {
    companion object {
        lateinit var instance: FluxApp
            private set
        /**
         * A cached pool creates threads on demand and reuses idle ones.
         */
        val io: ExecutorService = Executors.newCachedThreadPool()
        val main = Handler(Looper.getMainLooper())
        fun app(): FluxApp = instance
    }

    lateinit var prefs: Prefs
        private set
    lateinit var api: ApiClient
        private set
    lateinit var servers: ServerRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        api = ApiClient(prefs)
        servers = ServerRepository(api)
        // Load the bundled game catalog.
        GameCatalog.load(this)
    }
}
