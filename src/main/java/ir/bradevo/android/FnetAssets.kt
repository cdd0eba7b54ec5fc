/*
 * Copies two bundled data files into filesDir/fnet. A marker file lets later calls skip the copy.
 * Each file is written to a .part file, synced, then renamed into place.
 */
package ir.bradevo.android

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Copies the bundled fnet data files to app-private internal storage. */
object FnetAssets {
    private const val MARKER = "assets-v1"
    @Throws(IOException::class)
    fun ensure(context: Context): File {
        val dir = File(context.filesDir, "fnet"); if (!dir.exists()) dir.mkdirs()
        val marker = File(dir, ".ready")
        val fl = File(dir, "framelist.dat"); val gc = File(dir, "gcore.dat")
        // The copy is redone if the marker is missing or differs, or if either file is 1,000,000
        // bytes or smaller.
        if (marker.exists() && marker.readText().trim() == MARKER && fl.length() > 1_000_000 && gc.length() > 1_000_000) return dir
        copyAsset(context, "fnet/framelist.dat", fl)
        copyAsset(context, "fnet/gcore.dat", gc)
        // The marker is written last, so an interrupted copy is repeated on the next call.
        marker.writeText(MARKER)
        return dir
    }
    @Throws(IOException::class)
    private fun copyAsset(ctx: Context, asset: String, outFile: File) {
        val tmp = File(outFile.parentFile, outFile.name + ".part")
        if (tmp.exists()) tmp.delete()
        ctx.assets.open(asset).use { inp -> FileOutputStream(tmp).use { out -> inp.copyTo(out, 65536); out.fd.sync() } }
        if (outFile.exists()) outFile.delete()
        // If the rename fails, the synced temporary file is copied over the target instead.
        if (!tmp.renameTo(outFile)) { tmp.copyTo(outFile, overwrite = true); tmp.delete() }
    }
}
