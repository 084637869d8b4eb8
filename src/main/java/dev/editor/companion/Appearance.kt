package dev.editor.companion

import android.content.res.Configuration

/** Maps the configuration's night mode onto an appearance name ("light"/"dark"/null). */
object Appearance {
    /**
     * Only the night bits of uiMode count; undefined night mode yields null.
     */
    fun of(config: Configuration): String? = when (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_NO -> "light"
        Configuration.UI_MODE_NIGHT_YES -> "dark"
        else -> null
    }
    fun apply(config: Configuration, bridge: NativeBridge) = bridge.setAppearance(of(config))
}
