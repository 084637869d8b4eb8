/*
 * Forwards each NativeBridge call unchanged to the matching Native JNI function, holding no state
 * and adding no checks of its own.
 */
package dev.editor.companion

/** [NativeBridge] backed by the JNI calls in [Native]. */
internal object JniBridge : NativeBridge {
    override fun start(manifest: String) = Native.start(manifest)
    override fun importWebStorage(leveldbDir: String, persistDir: String): Long =
        Native.importWebStorage(leveldbDir, persistDir)

    override fun lastError(): String = Native.lastError()
    /**
     * FrameGraphView treats a negative result as no data and hides itself.
     */
    override fun frameGraph(out: FloatArray, budgetMs: Float): Int = Native.frameGraph(out, budgetMs)
    override fun setAppearance(appearance: String?) = Native.setAppearance(appearance)
    override fun back() = Native.back()
}
