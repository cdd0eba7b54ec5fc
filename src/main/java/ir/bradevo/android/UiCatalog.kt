/*
 * Loads the encrypted UI catalog over HTTPS, decrypts it with AES-GCM, and keeps the result both
 * in memory and as a file in the app cache. load tries the network first, then falls back to the
 * memory copy and then the cached file, all under one lock; brand reads the memory copy without
 * the lock. fetch hands the response body to parse, which checks the container, decrypts it and
 * requires a servers array before anything is stored.
 */
package ir.bradevo.android

import android.util.Base64
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object UiCatalog {
    /**
     * Name of the file that holds the decrypted catalog JSON in the app's cache directory.
     */
    private const val CACHE_FILE = "ui-catalog.json"
    private const val SECRET = "REPLACE_WITH_CATALOG_SECRET"
    private val lock = Any()
    /**
     * Volatile so brand, which skips the lock, sees the catalog that load stored last.
     */
    @Volatile private var memory: JSONObject? = null

    @Throws(IOException::class)
    fun load(force: Boolean): JSONObject {
        synchronized(lock) {
            // Without force, a catalog already in memory is returned without touching the network.
            if (!force) memory?.let { return it }
            // Any fetch failure, including HTTP errors, bad container fields and failed
            // decryption, is swallowed so the fallbacks below can run.
            val fetched = try { fetch() } catch (e: Exception) { null }
            if (fetched != null) {
                memory = fetched
                // Only a catalog that passed parse is stored; cache write errors are ignored.
                writeCache(fetched)
                return fetched
            }
            memory?.let { return it }
            // The memory copy is preferred over the disk copy; with neither, callers get
            // catalog-unavailable.
            val cached = readCache() ?: throw IOException("catalog-unavailable")
            memory = cached
            return cached
        }
    }

    /**
     * Returns null until a load has succeeded, or when the catalog has no brand object.
     */
    fun brand(): JSONObject? = memory?.optJSONObject("brand")

    private fun fetch(): JSONObject {
        val connection = (URL(BuildConfig.UI_CATALOG_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 20_000
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            // Asks the server for an uncompressed body.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "BradeVo-Android/${BuildConfig.VERSION_NAME}")
        }
        try {
            val status = connection.responseCode
            // Non-2xx statuses become an IOException carrying the status, e.g. catalog-http-503.
            if (status !in 200..299) throw IOException("catalog-http-$status")
            val text = connection.inputStream.use { stream -> BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).readText() }
            return parse(text)
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            connection.disconnect()
        }
    }

    // Decrypts the AES-GCM container; the key is the SHA-256 digest of SECRET.
    private fun parse(text: String): JSONObject {
        val container = JSONObject(text)
        // A missing v counts as 1 and a blank alg is accepted; any other version or algorithm name
        // is rejected.
        if (container.optInt("v", 1) != 1 || (container.optString("alg").let { it.isNotBlank() && it != "a256gcm" })) throw IOException("catalog-version")
        val iv = decode(container, "iv")
        val ciphertext = decode(container, "ct")
        val tag = decode(container, "tag")
        // The nonce must be 12 bytes and the tag 16 bytes, which matches the 128-bit tag length
        // given to GCMParameterSpec below.
        if (iv.size != 12 || tag.size != 16) throw IOException("catalog-container")
        val key = MessageDigest.getInstance("SHA-256").digest(SECRET.toByteArray(StandardCharsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The JCE GCM cipher expects the tag appended after the ciphertext. A wrong key or altered
        // data makes doFinal throw instead of returning bytes.
        val plain = cipher.doFinal(ciphertext + tag)
        val catalog = JSONObject(String(plain, StandardCharsets.UTF_8))
        // A decrypted catalog without a servers array is rejected, so neither memory nor the cache
        // ever holds one.
        if (catalog.optJSONArray("servers") == null) throw IOException("catalog-empty")
        return catalog
    }

    private fun decode(container: JSONObject, key: String): ByteArray {
        val value = container.optString(key)
        if (value.isBlank()) throw IOException("catalog-container")
        // Malformed Base64 throws IllegalArgumentException, which load also catches.
        return Base64.decode(value, Base64.DEFAULT)
    }

    /**
     * The system may clear the cache directory, in which case readCache finds no file.
     */
    private fun cacheFile(): File = File(FluxApp.app().cacheDir, CACHE_FILE)

    private fun writeCache(catalog: JSONObject) {
        try {
            cacheFile().writeText(catalog.toString(), StandardCharsets.UTF_8)
        } catch (e: Exception) {
        }
    }

    private fun readCache(): JSONObject? = try {
        val file = cacheFile()
        // A missing or corrupt file yields null rather than an exception, leaving load to report
        // catalog-unavailable.
        if (!file.isFile) null else JSONObject(file.readText(StandardCharsets.UTF_8))
    } catch (e: Exception) {
        null
    }
}
