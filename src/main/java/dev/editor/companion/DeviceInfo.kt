package dev.editor.companion

/**
 * Snapshot of display, locale and touch metrics.
 */
data class DeviceInfo(
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
    val locale: String,
    val touchSlopPx: Int,
    val longPressMs: Int = 400,
    val doubleTapMs: Int = 300,
    val touchscreen: Boolean = true,
    val displayMode: List<Number>? = null,
    val displayModes: List<List<Number>> = emptyList(),
)
