package dev.editor.companion

import java.io.IOException
import java.io.InputStream

/** Asset access the loader needs (the slice of [android.content.res.AssetManager] it uses). */
interface BundleAssets {
    @Throws(IOException::class)
    fun open(path: String): InputStream
    /**
     * Non-null by type; an empty list means no entries.
     */
    @Throws(IOException::class)
    fun list(path: String): List<String>
}
