package com.landalin.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReviewNavigationTest {
    private val ids = listOf("a", "b", "c")

    @Test
    fun selectionFallsBackToTheFirstAndARemovedItemToTheNext() {
        assertEquals(1, ReviewNavigation.indexForId(ids, "b"))
        assertEquals(0, ReviewNavigation.indexForId(ids, "gone"))
        assertEquals("c", ReviewNavigation.fallbackAfterRemoval(ids, "b"))
        assertEquals("b", ReviewNavigation.fallbackAfterRemoval(ids, "c"))
        assertNull(ReviewNavigation.fallbackAfterRemoval(listOf("a"), "a"))
    }

    @Test
    fun theFilmstripReportsTheItemNearestTheCentre() {
        val items = listOf(FilmstripItem(0, 0, 64), FilmstripItem(1, 72, 64), FilmstripItem(2, 144, 64))
        assertEquals(1, ReviewNavigation.closestToCenter(items, 0, 200))
        assertNull(ReviewNavigation.closestToCenter(emptyList(), 0, 200))
    }

    @Test
    fun aPageSwipeGoesByDistanceOrFlick() {
        assertEquals(1, ReviewNavigation.resolvePageSwipe(-72f, 0f))
        assertEquals(-1, ReviewNavigation.resolvePageSwipe(72f, 10f))
        assertEquals(1, ReviewNavigation.resolvePageSwipe(-20f, 0f, -150f, 0f))
        assertNull(ReviewNavigation.resolvePageSwipe(-19f, 0f, -400f, 0f))
        assertNull(ReviewNavigation.resolvePageSwipe(-80f, -90f))
    }
}
