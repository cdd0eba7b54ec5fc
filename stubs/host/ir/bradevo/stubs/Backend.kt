/*
 * Stand-in for the app's backend at app-host.example, which can't be had here: one HTTPS server on
 * this machine's port 443 (the JVM hosts file stubs/data/hosts points the app's hosts at it), with
 * the certificate that the build makes into target/stub-tls.p12, the JVM's trust store. It keeps
 * accounts with salted password hashes, random access tokens that expire after
 * -Dstub.token.ttl.ms (default ten minutes) and refresh tokens; serves the catalog of
 * stubs/data/catalog.json encrypted per request as the app's UiCatalog expects (503 while
 * -Dstub.catalog.down=true); and serves the update manifest built from the APK it serves
 * (-Dstub.apk, default stubs/data/BradeVo-update.apk, whose update.properties gives versionCode
 * and notes). requests and heartbeats record what reached it.
 */
package ir.bradevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    /** The secret the app derives its catalog key from. */
    private const val CATALOG_SECRET = "REPLACE_WITH_CATALOG_SECRET"
    private class Failure(val status: Int, val code: String) : Exception(code)
    private class Account(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val heartbeats: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        requests += route
        try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val apk = File(System.getProperty("stub.apk", "stubs/data/BradeVo-update.apk"))
            when (route) {
                "POST /api/auth/register" -> {
                    val email = body.optString("email").trim().lowercase()
                    val password = body.optString("password")
                    if (email.isBlank() || password.isBlank()) throw Failure(400, "missing-fields")
                    val salt = ByteArray(16).also(random::nextBytes)
                    val account = Account("u-" + token().take(12), email, salt, hash(salt, password))
                    if (accounts.putIfAbsent(email, account) != null) throw Failure(409, "email-taken")
                    send(exchange, 200, session(account))
                }
                "POST /api/auth/login" -> {
                    val account = accounts[body.optString("email").trim().lowercase()]
                    // 403, not 401: the JVM's HttpURLConnection drops the body of a 401 to a streamed
                    // POST, so the app would see http-401 instead of the code.
                    if (account == null || !MessageDigest.isEqual(account.hash, hash(account.salt, body.optString("password")))) throw Failure(403, "invalid-credentials")
                    send(exchange, 200, session(account))
                }
                "POST /api/auth/refresh" -> {
                    val email = refreshTokens[body.optString("refresh")] ?: throw Failure(401, "invalid-refresh")
                    send(exchange, 200, JSONObject().put("access", access(email)))
                }
                "POST /api/auth/logout" -> {
                    val email = signedIn(exchange)
                    accessTokens.values.removeIf { it.first == email }
                    refreshTokens.values.removeIf { it == email }
                    send(exchange, 200, JSONObject().put("ok", true))
                }
                "GET /api/me" -> send(exchange, 200, user(accounts.getValue(signedIn(exchange))))
                "GET /api/configs" -> {
                    signedIn(exchange)
                    val servers = JSONArray()
                    catalog().getJSONArray("servers").let { all -> for (i in 0 until all.length()) all.getJSONObject(i).let { servers.put(JSONObject().put("id", it.get("id")).put("name", it.get("name")).put("countryCode", it.opt("countryCode"))) } }
                    send(exchange, 200, JSONObject().put("servers", servers))
                }
                "POST /api/heartbeat" -> {
                    heartbeats += body.put("email", signedIn(exchange))
                    send(exchange, 200, JSONObject().put("ok", true))
                }
                "GET /files/ui.json" -> {
                    if (System.getProperty("stub.catalog.down") == "true") throw Failure(503, "catalog-down")
                    send(exchange, 200, seal(catalog().toString().toByteArray(Charsets.UTF_8)))
                }
                "GET /files/v.json" -> {
                    val release = Properties().also { props -> ZipFile(apk).use { zip -> zip.getInputStream(zip.getEntry("update.properties")).use(props::load) } }
                    send(exchange, 200, JSONObject()
                        .put("versionCode", release.getProperty("versionCode").toInt())
                        .put("notes", release.getProperty("notes", ""))
                        .put("url", "https://app-host.example/files/${apk.name}")
                        .put("size", apk.length()))
                }
                "GET /files/${apk.name}" -> {
                    exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                    exchange.sendResponseHeaders(200, apk.length())
                    apk.inputStream().use { it.copyTo(exchange.responseBody) }
                }
                else -> throw Failure(404, "not-found")
            }
        } catch (e: Failure) {
            send(exchange, e.status, JSONObject().put("error", e.code))
        } catch (e: Exception) {
            send(exchange, 500, JSONObject().put("error", "server-error").put("message", e.toString()))
        }
    }

    private fun catalog() = JSONObject(File("stubs/data/catalog.json").readText())

    /** AES-256-GCM under SHA-256 of the secret, with a random 12-byte iv and the 16-byte tag apart. */
    private fun seal(plain: ByteArray): JSONObject {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(CATALOG_SECRET.toByteArray(Charsets.UTF_8)), "AES"), GCMParameterSpec(128, iv))
        val sealed = cipher.doFinal(plain)
        val b64 = Base64.getEncoder()
        return JSONObject().put("v", 1).put("alg", "a256gcm").put("iv", b64.encodeToString(iv))
            .put("ct", b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16)))
            .put("tag", b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size)))
    }

    private fun session(account: Account): JSONObject {
        val refresh = token()
        refreshTokens[refresh] = account.email
        return JSONObject().put("access", access(account.email)).put("refresh", refresh).put("user", user(account))
    }

    private fun access(email: String): String {
        val ttl = System.getProperty("stub.token.ttl.ms", "600000").toLong()
        return token().also { accessTokens[it] = email to System.currentTimeMillis() + ttl }
    }

    private fun signedIn(exchange: HttpExchange): String {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (email, expires) = bearer?.let { accessTokens[it] } ?: throw Failure(401, "unauthorized")
        if (expires < System.currentTimeMillis()) throw Failure(401, "token-expired")
        return email
    }

    private fun user(account: Account) = JSONObject().put("id", account.id).put("email", account.email)

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun hash(salt: ByteArray, password: String) = MessageDigest.getInstance("SHA-256").digest(salt + password.toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
