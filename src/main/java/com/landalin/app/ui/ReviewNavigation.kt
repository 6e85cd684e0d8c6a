/*
 * Stateless helpers for moving through a review list: mapping a selected id to a position,
 * stepping with clamping, choosing the next selection after a removal, picking the filmstrip item
 * nearest the viewport centre, and turning a drag into a page step.
 */
package com.landalin.app.ui

import kotlin.math.abs

object ReviewNavigation {
    fun indexForId(ids: List<String>, selectedId: String?): Int {
        if (ids.isEmpty()) return 0
        // A null or absent id falls back to the first position.
        return ids.indexOf(selectedId).takeIf { it >= 0 } ?: 0
    }

    fun step(index: Int, itemCount: Int, delta: Int): Int {
        if (itemCount <= 0) return 0
        return (index + delta).coerceIn(0, itemCount - 1)
    }

    fun fallbackAfterRemoval(ids: List<String>, removedId: String): String? {
        val removedIndex = ids.indexOf(removedId)
        if (removedIndex < 0) return ids.firstOrNull()

        val remainingIds = ids.filterNot { it == removedId }
        // Prefers the item that slides into the removed slot, else the new last one: removing c
        // from [a,b,c] gives b. Returns null when only the removed id was present.
        return remainingIds.getOrNull(removedIndex) ?: remainingIds.lastOrNull()
    }

    fun closestToCenter(items: List<FilmstripItem>, viewportStart: Int, viewportEnd: Int): Int? {
        val center = (viewportStart + viewportEnd) / 2
        // On equal distances the earliest item in the list wins.
        return items.minByOrNull { item -> abs((item.offset + item.size / 2) - center) }?.index
    }

    fun resolvePageSwipe(
        translationX: Float,
        translationY: Float,
        projectedX: Float = translationX,
        projectedY: Float = translationY,
        density: Float = 1f,
    ): Int? {
        val distanceThreshold = 72f * density
        val projectionThreshold = 150f * density
        val flickProjectionThreshold = 20f * density
        val horizontal = abs(translationX) > abs(translationY)
        val projectedHorizontal = abs(projectedX) > abs(projectedY)

        return when {
            // Returns 1 for leftward motion and -1 for rightward. At density 2, a horizontal drag
            // of 144 or more commits; otherwise a flick needs at least 40 moved and a projection
            // of at least 300.
            horizontal && abs(translationX) >= distanceThreshold -> if (translationX < 0f) 1 else -1
            projectedHorizontal &&
                abs(translationX) >= flickProjectionThreshold &&
                abs(projectedX) >= projectionThreshold -> if (projectedX < 0f) 1 else -1
            else -> null
        }
    }
}
