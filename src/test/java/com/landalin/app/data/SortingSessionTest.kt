package com.landalin.app.data

import com.landalin.app.data.SwipeAction.Favorite
import com.landalin.app.data.SwipeAction.Skip
import com.landalin.app.data.SwipeAction.Trash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Assets are plain ids here; those starting with "v" are videos. */
class SortingSessionTest {
    private fun session(vararg assets: String, videos: Boolean = false) =
        SortingSession<String>({ it }, { it.startsWith("v") }).apply { startNew(assets.toList(), videos, clearReviewedHistory = false) }

    private val SortingSession<String>.actions get() = decisions.map { Triple(it.asset, it.action, it.advancesQueue) }

    @Test
    fun restoreDropsMissingAssetsAndShiftsTheIndex() {
        val snapshot = session("a", "b", "c", "d").apply { decide(Trash); decide(Favorite) }.snapshot()
        val restored = SortingSession<String>({ it }, { false }).apply { restore(snapshot, listOf("a", "c", "d", "e")) }
        assertEquals(listOf("a", "c", "d", "e"), restored.assets)
        assertEquals("c", restored.current)
        assertEquals(listOf(Triple("a", Trash, true)), restored.actions)
    }

    @Test
    fun marksTrashUpcomingItemsAndUndoStepsOverThem() {
        val session = session("a", "b", "c", "d").apply { decide(Skip); decide(Favorite) }
        session.markForDeletion(listOf("b", "d"))
        assertEquals(listOf("a", "b", "c"), session.assets)
        assertEquals(listOf(Triple("a", Skip, true), Triple("b", Trash, true), Triple("d", Trash, false)), session.actions)

        assertEquals("b", session.undo())
        assertEquals("b", session.current)
        assertEquals(listOf(Triple("a", Skip, true), Triple("d", Trash, false)), session.actions)
        assertEquals(setOf("a", "d"), session.reviewedIds)
    }

    @Test
    fun keepTurnsAPendingItemIntoASkipAndTrashWinsOverFavorite() {
        val session = session("a", "b").apply { decide(Favorite) }
        session.markForDeletion(listOf("a"))
        assertEquals(listOf("a"), session.pendingTrash)
        assertEquals(emptyList<String>(), session.pendingFavorites)
        session.keep("a")
        assertEquals(emptyList<String>(), session.pendingTrash)
    }

    @Test
    fun videosLeaveOnlyTheUpcomingQueue() {
        val session = session("v1", "a", "v2", "b", videos = true)
        session.setIncludeVideos(false)
        assertEquals(listOf("v1", "a", "b"), session.assets)
        session.replaceRemainder(listOf("b", "v3", "c", "v1", "c"))
        assertEquals(listOf("v1", "b", "c"), session.assets)
    }

    @Test
    fun aFinishedRoundContinuesWithTheRestThenTheCycleIsExhausted() {
        val session = session("a", "b", "c").apply { decide(Trash) }
        session.completeFinalization(setOf("a"), deletedCount = 1, favoritedCount = 0)
        assertEquals(listOf("b", "c"), session.assets)
        assertEquals("b", session.current)
        session.continueWith(listOf("c", "b"))
        assertEquals(listOf("b", "c"), session.assets)

        session.decide(Skip)
        session.decide(Skip)
        session.completeFinalization(emptySet(), 0, 0)
        session.continueWith(listOf("b", "c"))
        assertNull(session.current)
        assertTrue(session.isReviewCycleExhausted)
        session.startNew(listOf("b", "c"), includeVideos = false, clearReviewedHistory = true)
        assertFalse(session.isReviewCycleExhausted)
        assertEquals("b", session.current)
    }
}
