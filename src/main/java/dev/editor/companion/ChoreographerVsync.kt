/*
 * Schedules and cancels frame callbacks on the calling thread's Choreographer.
 */
package dev.editor.companion

import android.view.Choreographer

/** Real frame vsync (Choreographer); the production [Vsync]. */
object ChoreographerVsync : Vsync {
    override fun post(callback: Choreographer.FrameCallback, delayMs: Long) {
        val ch = Choreographer.getInstance()
        // A zero or negative delay posts for the next frame; otherwise the delayed variant is
        // used.
        if (delayMs <= 0L) ch.postFrameCallback(callback)
        else ch.postFrameCallbackDelayed(callback, delayMs)
    }

    override fun remove(callback: Choreographer.FrameCallback) = Choreographer.getInstance().removeFrameCallback(callback)
}
