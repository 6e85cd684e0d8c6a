/*
 * Remembers which tutorial pages were shown by storing their storage names in one string set in
 * private shared preferences.
 */
package com.landalin.app.ui

import android.content.Context

class TutorialProgressStore(context: Context) {
    private val preferences = context.getSharedPreferences("landalin", Context.MODE_PRIVATE)
    private val key = "landalin.tutorial-seen-pages.v1"

    fun shouldPresent(page: TutorialPage): Boolean =
        page.storageName !in preferences.getStringSet(key, emptySet()).orEmpty()

    fun markSeen(page: TutorialPage) {
        // Copies into a new mutable set, because the set returned by getStringSet must not be
        // modified in place.
        val seen = preferences.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        seen += page.storageName
        preferences.edit().putStringSet(key, seen).apply()
    }
}
