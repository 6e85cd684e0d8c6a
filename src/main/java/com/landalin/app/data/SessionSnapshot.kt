/*
 * Captures a session's queue, current index, recorded decisions, reviewed ids, flags and last
 * finalize counts as one value that can be persisted and restored.
 */
package com.landalin.app.data

data class SessionSnapshot(
    val queueIds: List<String>,
    val index: Int,
    val decisions: List<PersistedDecision>,
    val reviewedIds: Set<String>,
    val includeVideos: Boolean,
    val isEnded: Boolean,
    val hasFinalizedCurrentBatch: Boolean,
    val lastFinalizedDeletedCount: Int,
    val lastFinalizedFavoritedCount: Int,
)
