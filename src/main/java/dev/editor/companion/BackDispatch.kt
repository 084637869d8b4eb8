package dev.editor.companion

import android.view.KeyEvent
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner

/**
 * Routes the system back affordance into the engine instead of the host chrome.
 *
 * [callback] claims the back gesture on the dispatcher and forwards it to the engine; [onKey] sends
 * the hardware Back key through the same dispatcher. [unhandled] re-enters the real system back
 * (one level, posted) when the engine did not take it.
 */
class BackDispatch(
    private val bridge: NativeBridge,
    private val dispatcher: OnBackPressedDispatcher,
    private val post: (Runnable) -> Unit,
) {
    /** Claims system back, routing it into the engine. */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            bridge.back()
        }
    }

    fun register(owner: LifecycleOwner) {
        dispatcher.addCallback(owner, callback)
    }

    /** Hardware Back through the dispatcher; other keys are not ours. */
    fun onKey(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        // Act once per press: on an uncancelled key-up.
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) dispatcher.onBackPressed()
        // Key-down and cancelled presses are consumed too, so the system never acts on Back
        // itself.
        return true
    }

    /** The engine had nowhere to take back; defer to the system. One level, re-entrancy-safe. */
    fun unhandled() {
        // Posted so that re-entering the dispatcher happens after the current dispatch returns.
        post(Runnable {
            // Disabled first so the dispatcher skips this callback instead of handing back to the
            // engine again.
            callback.isEnabled = false
            dispatcher.onBackPressed()
            callback.isEnabled = true
        })
    }
}
