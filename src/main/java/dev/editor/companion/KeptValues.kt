package dev.editor.companion

import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Directory for persisted values. On first use the WebView's Local Storage is
 * imported into it; a failed import is tried again on the next call.
 */
internal class KeptValues(
    private val filesDir: File,
    private val dataDir: File,
    private val bridge: NativeBridge,
) {
    @Throws(IOException::class)
    fun dir(): File {
        val dir = File(filesDir, "persist")
        val marker = File(dir, ".imported")
        // The marker is written only on success. A missing LevelDB directory counts as 0 entries,
        // so it is marked and the import is not tried again.
        if (!marker.exists()) {
            dir.mkdirs()
            val leveldb = File(dataDir, "app_webview/Default/Local Storage/leveldb")
            val entries = if (leveldb.isDirectory) {
                bridge.importWebStorage(leveldb.absolutePath, dir.absolutePath)
            } else 0L
            // If the directory could not be made, this write throws IOException.
            if (entries >= 0) marker.writeText("1")
            Log.i(
                TAG,
                if (entries >= 0) "carried $entries kept values from the WebView"
                else "WebView storage not carried: ${bridge.lastError()}",
            )
        }
        return dir
    }

    private companion object {
        const val TAG = "enwr"
    }
}
