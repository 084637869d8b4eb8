package dev.editor.companion

import android.content.Context

/** Secrets the core keeps, in the app's private storage, so they outlive the activity. */
class SecretVault(context: Context) {
    private val store = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun get(name: String): String? = store.getString(name, null)

    /** Whether the value was stored. */
    fun put(name: String, value: String): Boolean = store.edit().putString(name, value).commit()

    fun delete(name: String) {
        store.edit().remove(name).commit()
    }
}
