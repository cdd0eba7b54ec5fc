package ir.bradevo.android

import android.content.Intent
import ir.bradevo.stubs.AppHost
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val host = AppHost().launch()

    private fun withServedVersion(version: Int, block: () -> Unit) {
        val apk = File.createTempFile("BradeVo-", ".apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("update.properties")); it.write("versionCode=$version\n".toByteArray()) }
        System.setProperty("stub.apk", apk.path)
        try { block() } finally { System.clearProperty("stub.apk"); apk.delete() }
    }

    @Test
    fun checkComparesTheManifestWithTheInstalledVersion() {
        val data = host.call("update.check").getJSONObject("data")
        assertTrue(data.getBoolean("available"))
        assertEquals(2019, data.getInt("version"))
        assertEquals("Placeholder update of the backend stand-in", data.getString("notes"))
        assertEquals(2018, data.getInt("current"))
        assertTrue(FluxApp.app().prefs.lastUpdateCheck > 0)
        withServedVersion(2018) { assertFalse(host.call("update.check").getJSONObject("data").getBoolean("available")) }
    }

    @Test
    fun installDownloadsWithProgressAndHandsTheApkToTheInstaller() {
        assertTrue(host.call("update.install").getJSONObject("data").getBoolean("installing"))
        val progress = host.pageCalls.filter { it.startsWith("onUpdateProgress(") }
        assertTrue(progress.size > 2)
        assertEquals("onUpdateProgress(100)", progress.last())
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://ir.bradevo.android.fileprovider/updates/BradeVo-2019.apk", intent.data.toString())
        val bytes = host.activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File("stubs/data/BradeVo-update.apk").readBytes(), bytes)
    }

    @Test
    fun installWithNothingNewerAnswersUpToDate() {
        withServedVersion(2018) { assertEquals("up-to-date", host.call("update.install").getString("error")) }
    }
}
