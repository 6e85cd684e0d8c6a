/*
 * Pure helpers for a swipe-review session that use no Android types. replaceRemainder and timeline
 * take an id selector so they work with any item type, and both keep only the first occurrence of
 * each id. resolveSwipe turns a drag offset and its projected fling into a SwipeAction, or into
 * null.
 */
package com.landalin.app.data

import kotlin.math.absoluteValue
import kotlin.math.max

object SessionLogic {
    /**
     * Counts the surviving items before the cursor, which gives the cursor's position once removed
     * ids are dropped. For example, ids [a,b,c,d] with index 3 and removed {b} give 2. Indexes out
     * of range are clamped first.
     */
    fun adjustedIndex(assetIds: List<String>, currentIndex: Int, removedIds: Set<String>): Int {
        val safeIndex = currentIndex.coerceIn(0, assetIds.size)
        return assetIds.take(safeIndex).count { it !in removedIds }
    }

    /**
     * Keeps everything up to and including the item at currentIndex, then appends refreshed items
     * in their own order, skipping any id already kept or in excludedIds. At or past the end,
     * existing comes back unchanged.
     */
    fun <T> replaceRemainder(
        existing: List<T>,
        currentIndex: Int,
        refreshed: List<T>,
        excludedIds: Set<String>,
        id: (T) -> String
    ): List<T> {
        val safeIndex = currentIndex.coerceIn(0, existing.size)
        if (safeIndex >= existing.size) return existing.take(safeIndex)
        val prefix = existing.take(safeIndex)
        val current = existing[safeIndex]
        val seen = excludedIds.toMutableSet()
        prefix.forEach { seen += id(it) }
        seen += id(current)
        return buildList {
            addAll(prefix)
            add(current)
            // seen.add also drops duplicates within refreshed itself.
            refreshed.forEach { if (seen.add(id(it))) add(it) }
        }
    }

    fun <T> timeline(
        before: List<T>,
        current: T,
        after: List<T>,
        id: (T) -> String
    ): List<T> {
        val seen = linkedSetOf<String>()
        return (before + current + after).filter { seen.add(id(it)) }
    }

    /**
     * Thresholds scale with density, so they are measured in dp: at density 2 a commit needs 192
     * px.
     */
    fun resolveSwipe(
        translationX: Float,
        translationY: Float,
        projectedX: Float = translationX,
        projectedY: Float = translationY,
        density: Float = 1f
    ): SwipeAction? {
        val commitThreshold = 96f * density
        val flickPositionThreshold = 24f * density
        val flickProjectionThreshold = 180f * density
        // These flags record whether horizontal movement dominates, and a tie counts as
        // horizontal.
        val live = translationX.absoluteValue >= translationY.absoluteValue
        val projected = projectedX.absoluteValue >= projectedY.absoluteValue
        // A long drag commits by itself: left is Trash, right is Skip, up is Favorite, and a
        // mainly downward drag gives null.
        if (max(translationX.absoluteValue, translationY.absoluteValue) >= commitThreshold) {
            return if (live) {
                if (translationX < 0f) SwipeAction.Trash else SwipeAction.Skip
            } else if (translationY < 0f) {
                SwipeAction.Favorite
            } else {
                null
            }
        }
        // A short drag still counts when the projected fling travels far enough
        if (max(
                translationX.absoluteValue,
                translationY.absoluteValue
            ) < flickPositionThreshold ||
            max(
                projectedX.absoluteValue,
                projectedY.absoluteValue
            ) < flickProjectionThreshold
        ) {
            return null
        }
        // Direction now comes from the projection. A drag of (30, 0) projected to (-200, 0) passes
        // both flick thresholds and resolves to Trash.
        return if (projected) {
            if (projectedX < 0f) SwipeAction.Trash else SwipeAction.Skip
        } else if (projectedY < 0f) {
            SwipeAction.Favorite
        } else {
            null
        }
    }
}
