/*
 * Keeps a log of sort sessions as one JSON array string in SharedPreferences under a single key.
 * load parses that array and returns it newest first. record adds an entry, rewrites the whole
 * array and returns the new list. Callers should pass the list from load or from a previous
 * record, or earlier entries will be dropped from storage.
 */
package com.landalin.app.data

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SortLogStore(private val preferences: SharedPreferences) {
    private val key = "landalin.sort-log.v1"

    fun load(): List<SortLogEntry> {
        // Any failure while parsing, such as malformed JSON or a missing field, gives an empty
        // list rather than an exception.
        return runCatching {
            val array = JSONArray(preferences.getString(key, "[]"))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        SortLogEntry(
                            id = item.getString("id"),
                            processedAtMillis = item.getLong("processedAtMillis"),
                            deletedCount = item.getInt("deletedCount"),
                            favoritedCount = item.getInt("favoritedCount"),
                        ),
                    )
                }
            }.sortedByDescending { it.processedAtMillis }
        }.getOrDefault(emptyList())
    }

    fun record(
        entries: List<SortLogEntry>,
        deletedCount: Int,
        favoritedCount: Int,
        processedAtMillis: Long = System.currentTimeMillis(),
    ): List<SortLogEntry> {
        // A session that neither deleted nor favorited anything is not logged, and nothing is
        // written.
        if (deletedCount == 0 && favoritedCount == 0) return entries
        val next = (
            entries + SortLogEntry(
                id = UUID.randomUUID().toString(),
                processedAtMillis = processedAtMillis,
                deletedCount = deletedCount,
                favoritedCount = favoritedCount,
            )
            ).sortedByDescending { it.processedAtMillis }
        val array = JSONArray()
        next.forEach { entry ->
            array.put(JSONObject().apply {
                put("id", entry.id)
                put("processedAtMillis", entry.processedAtMillis)
                put("deletedCount", entry.deletedCount)
                put("favoritedCount", entry.favoritedCount)
            })
        }
        // The full list replaces the stored string on each call, and apply saves it
        // asynchronously.
        preferences.edit().putString(key, array.toString()).apply()
        return next
    }
}
