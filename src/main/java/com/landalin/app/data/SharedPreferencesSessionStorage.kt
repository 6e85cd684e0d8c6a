/*
 * Backs SessionStateStorage with SharedPreferences, committing synchronously when immediate is
 * true and applying in the background otherwise.
 */
package com.landalin.app.data

import android.content.SharedPreferences

class SharedPreferencesSessionStorage(
    private val preferences: SharedPreferences,
) : SessionStateStorage {
    override fun read(key: String): String? = preferences.getString(key, null)

    override fun write(key: String, value: String, immediate: Boolean) {
        // This is Kotlin's apply scope function on the editor. Inside it, commit() or the editor's
        // own apply() persists the pending edit.
        preferences.edit().putString(key, value).apply {
            if (immediate) commit() else apply()
        }
    }

    override fun remove(key: String, immediate: Boolean) {
        preferences.edit().remove(key).apply {
            if (immediate) commit() else apply()
        }
    }
}
