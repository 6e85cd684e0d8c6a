/*
 * Records when an entry was processed and how many items it deleted and favorited.
 */
package com.landalin.app.data

data class SortLogEntry(
    val id: String,
    val processedAtMillis: Long,
    val deletedCount: Int,
    val favoritedCount: Int,
)
