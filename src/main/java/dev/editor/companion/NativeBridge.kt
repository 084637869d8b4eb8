package dev.editor.companion

/** The calls into the native core that the chrome's parts make, so they can be handed another core. */
interface NativeBridge {
    fun start(manifest: String)
    /** Carries the WebView's LevelDB into [persistDir]; the number of values carried, or negative on failure. */
    fun importWebStorage(leveldbDir: String, persistDir: String): Long
    fun lastError(): String
    /** Fills [out] with the frame graph's header and frames; the frame count, or negative without data. */
    fun frameGraph(out: FloatArray, budgetMs: Float): Int
    fun setAppearance(appearance: String?)
    fun back()
}
