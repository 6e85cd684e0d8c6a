/*
 * Holds the immutable state of the sorting screen: a queue of assets with a cursor index, the
 * swipe decisions made so far, phase flags and the log of finalized batches. Computed properties
 * derive the current item, when to show the summary, whether undo or resume is possible, and the
 * pending trash and favorite sets from the decisions.
 */
package com.landalin.app.ui

import com.landalin.app.data.Decision
import com.landalin.app.data.MediaAsset
import com.landalin.app.data.SortLogEntry
import com.landalin.app.data.SwipeAction

data class LandaLinUiState(
    val assets: List<MediaAsset> = emptyList(),
    val index: Int = 0,
    val decisions: List<Decision> = emptyList(),
    val includeVideos: Boolean = false,
    val isEnded: Boolean = false,
    val isWorking: Boolean = false,
    val isRefreshingQueue: Boolean = false,
    val isLoading: Boolean = false,
    val hasStarted: Boolean = false,
    val hasFinalizedCurrentBatch: Boolean = false,
    val lastFinalizedDeletedCount: Int = 0,
    val lastFinalizedFavoritedCount: Int = 0,
    val isReviewCycleExhausted: Boolean = false,
    val sortLog: List<SortLogEntry> = emptyList(),
    val error: String? = null,
) {
    val top: MediaAsset?
        get() = assets.getOrNull(index)

    /**
     * An empty queue counts as finished even at index 0.
     */
    val isFinished: Boolean
        get() = isEnded || index >= assets.size

    val shouldShowSummary: Boolean
        get() = hasFinalizedCurrentBatch || isEnded || (top == null && decisions.isNotEmpty())

    /**
     * Resuming needs an early end with an asset still under the cursor and an unfinalized batch.
     */
    val canResumeSorting: Boolean
        get() = isEnded && top != null && !hasFinalizedCurrentBatch

    val canUndo: Boolean
        get() = decisions.any { it.advancesQueue }

    /**
     * Repeated decisions on one asset collapse to its first occurrence by stableId.
     */
    val pendingTrash: List<MediaAsset>
        get() = decisions
            .filter { it.action == SwipeAction.Trash }
            .map { it.asset }
            .distinctBy { it.stableId }

    val pendingFavorites: List<MediaAsset>
        get() {
            // Trash wins over favorite: decisions Favorite(a), Trash(a), Favorite(b) give
            // favorites [b] and trash [a].
            val trashedIds = pendingTrash.map { it.stableId }.toSet()
            return decisions
                .filter { it.action == SwipeAction.Favorite }
                .map { it.asset }
                .filterNot { it.stableId in trashedIds }
                .distinctBy { it.stableId }
        }

    val skipCount: Int
        get() = decisions.count { it.action == SwipeAction.Skip }

    /**
     * True when the last finalization deleted or favorited at least one asset.
     */
    val lastFinalizationCreatedLog: Boolean
        get() = lastFinalizedDeletedCount > 0 || lastFinalizedFavoritedCount > 0

    val totalDeleted: Int
        get() = sortLog.sumOf { it.deletedCount }

    val totalFavorited: Int
        get() = sortLog.sumOf { it.favoritedCount }
}
