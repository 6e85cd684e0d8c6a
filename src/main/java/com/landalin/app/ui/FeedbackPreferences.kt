/*
 * Stores separate sound and haptics switches in a private SharedPreferences file. Each getter
 * falls back to an older combined key and then to true, so an unset switch inherits the combined
 * setting.
 */
package com.landalin.app.ui

import android.content.Context

class FeedbackPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("landalin", Context.MODE_PRIVATE)
    private val legacyKey = "landalin.sound-and-haptics-enabled.v1"
    private val soundKey = "landalin.sound-enabled.v1"
    private val hapticsKey = "landalin.haptics-enabled.v1"

    var soundEnabled: Boolean
        get() = preferences.getBoolean(soundKey, preferences.getBoolean(legacyKey, true))
        set(value) {
            // Setting one switch writes only its own key, so the other still reads the combined
            // key.
            preferences.edit().putBoolean(soundKey, value).apply()
        }

    var hapticsEnabled: Boolean
        get() = preferences.getBoolean(hapticsKey, preferences.getBoolean(legacyKey, true))
        set(value) {
            preferences.edit().putBoolean(hapticsKey, value).apply()
        }
}
