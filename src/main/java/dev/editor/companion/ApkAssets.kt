/*
 * Adapts an Android AssetManager to BundleAssets, passing open and list straight through to it.
 */
package dev.editor.companion

import android.content.res.AssetManager
import java.io.IOException
import java.io.InputStream

/** Runtime implementation backed by the APK's merged assets. */
class ApkAssets(private val assets: AssetManager) : BundleAssets {
    @Throws(IOException::class)
    override fun open(path: String): InputStream = assets.open(path)
    /**
     * A null listing becomes an empty list.
     */
    @Throws(IOException::class)
    override fun list(path: String): List<String> = assets.list(path)?.toList() ?: emptyList()
}
