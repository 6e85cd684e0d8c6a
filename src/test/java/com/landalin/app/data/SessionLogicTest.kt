package com.landalin.app.data

import com.landalin.app.data.SwipeAction.Favorite
import com.landalin.app.data.SwipeAction.Skip
import com.landalin.app.data.SwipeAction.Trash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionLogicTest {
    @Test
    fun aDragCommitsPastNinetySixDpAlongItsLongerAxis() {
        assertEquals(Trash, SessionLogic.resolveSwipe(-96f, 0f))
        assertEquals(Skip, SessionLogic.resolveSwipe(96f, 40f))
        assertEquals(Favorite, SessionLogic.resolveSwipe(10f, -96f))
        // Equal axes count as horizontal; downwards commits nothing.
        assertEquals(Trash, SessionLogic.resolveSwipe(-100f, -100f))
        assertNull(SessionLogic.resolveSwipe(0f, 300f))
        assertNull(SessionLogic.resolveSwipe(-95f, 0f, -95f, 0f))
        assertNull(SessionLogic.resolveSwipe(-150f, 0f, density = 2f))
    }

    @Test
    fun aShortFlickCommitsByItsProjection() {
        assertEquals(Trash, SessionLogic.resolveSwipe(-30f, 0f, -200f, 0f))
        assertEquals(Favorite, SessionLogic.resolveSwipe(0f, -30f, 0f, -200f))
        assertNull(SessionLogic.resolveSwipe(-20f, 0f, -400f, 0f))
        assertNull(SessionLogic.resolveSwipe(-30f, 0f, -170f, 0f))
        assertNull(SessionLogic.resolveSwipe(0f, 30f, 0f, 400f))
    }

    @Test
    fun adjustedIndexCountsTheKeptIdsBeforeTheIndex() {
        val ids = listOf("a", "b", "c", "d")
        assertEquals(2, SessionLogic.adjustedIndex(ids, 3, setOf("b")))
        assertEquals(3, SessionLogic.adjustedIndex(ids, 3, setOf("d")))
        assertEquals(3, SessionLogic.adjustedIndex(ids, 9, setOf("a")))
    }

    @Test
    fun theTimelineKeepsTheFirstCopyOfEachId() {
        assertEquals(listOf("a", "b", "c"), SessionLogic.timeline(listOf("a", "b"), "b", listOf("a", "c")) { it })
    }
}
