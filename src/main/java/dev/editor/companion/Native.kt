/*
 * Two-way JNI boundary with the native core. The external functions are implemented natively and
 * called from Kotlin. The core calls the app back through whichever Host is stored in host, which
 * is null outside an activity's lifetime. The field is volatile so that a Host set on one thread
 * is seen by callers on others.
 */
package dev.editor.companion

/**
 * The JNI surface of the native core: the calls into it, and [host], through which it calls the app.
 */
object Native {
    /** The activity that serves the core's requests; set on create and cleared on destroy. */
    @Volatile var host: Host? = null

    /** What the core asks of the app. */
    interface Host {
        fun usesLocation()
        fun firstFrame()
        fun notice(text: String)
        fun backUnhandled()
        /**
         * An empty string ends editing; the tests then see the stage's keyboard lift drop back to
         * zero.
         */
        fun editing(rectJson: String)
        fun selection(json: String)
        fun systemBars(json: String)
        fun keepScreenOn(on: Boolean)
        /**
         * Returns null when no secret is stored under name, as the tests check before the first
         * set.
         */
        fun secretGet(name: String): String?
        fun secretSet(name: String, value: String): Boolean
        fun secretDelete(name: String)
        fun signInOpen(url: String): Boolean
        fun signInClose()
        fun haptic(style: String, durationMs: Double)
        fun shareFile(name: String, mime: String, bytes: ByteArray): Boolean
        fun installUpdate(url: String): Boolean
        fun picker(json: String)
        fun autofillEvent(code: Int)
    }

    external fun start(manifest: String)
    external fun importWebStorage(leveldbDir: String, persistDir: String): Long
    external fun lastError(): String
    external fun frameGraph(out: FloatArray, budgetMs: Float): Int
    external fun setAppearance(appearance: String?)
    external fun back()
    external fun devEvent(name: String, fields: String)
    external fun foreground()
    external fun background()
    external fun setUtcOffset(minutes: Long)
    external fun setOnline(online: Boolean, quality: String)
    external fun setLocation(status: String, latitude: Double, longitude: Double, accuracy: Double)
    external fun gamepadAxes(deviceId: Int, axes: FloatArray)
    external fun gamepadRemoved(deviceId: Int)
    external fun setSafeArea(top: Double, right: Double, bottom: Double, left: Double, corner: Double)
    external fun setCutouts(json: String)
    /**
     * Receives pixels, unlike setSafeArea: a 60 px gesture inset arrives here as 60 at density 2.
     */
    external fun setGestureBand(bottom: Int)
    external fun keyboardHidden()
    /**
     * phase 0 is the press and 1 a move; x and y arrive in dp.
     */
    external fun textHandle(kind: Int, phase: Int, x: Double, y: Double)
    external fun textCommand(name: String, value: String?)
    external fun signInPageClosed()
    external fun hostEvent(source: String, name: String, detail: String)
    external fun pick(value: String)
    external fun pickCancel()
    external fun autofillFieldsJson(): String
    external fun autofill(index: Int, value: String)
    external fun setServers(json: String)
    external fun smoke(step: String)
}
