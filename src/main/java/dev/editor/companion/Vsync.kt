/*
 * Abstracts scheduling and cancelling delayed Choreographer frame callbacks.
 */
package dev.editor.companion

import android.view.Choreographer

interface Vsync {
    fun post(callback: Choreographer.FrameCallback, delayMs: Long)
    fun remove(callback: Choreographer.FrameCallback)
}
