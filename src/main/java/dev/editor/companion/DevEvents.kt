package dev.editor.companion

import org.json.JSONObject

/**
 * Companion-chrome diagnostic events, forwarded to `Native.devEvent`.
 *
 * [emit] passes the event name and its fields as JSON to [sink]; [sink] can be swapped.
 */
object DevEvents {
    /** Emit sink receiving `(name, fieldsJson)`. */
    @Volatile var sink: (String, String) -> Unit = { name, fields -> Native.devEvent(name, fields) }

    /** Emit one chrome log record. Never throws into the caller's input/lifecycle path. */
    fun emit(name: String, fields: JSONObject = JSONObject()) {
        // Throwable is caught, including errors from a swapped sink or the native call, so emit
        // never throws.
        try {
            sink(name, fields.toString())
        } catch (_: Throwable) {
            // Diagnostics must not be able to break interaction.
        }
    }
}
