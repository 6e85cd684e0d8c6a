package com.landalin.app.ui

import android.content.Context
import com.landalin.app.data.SortLogStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stores that keep the log, the feedback switches and the tutorials seen in the app's preferences. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("landalin", Context.MODE_PRIVATE)

    @Test
    fun theLogSkipsEmptyRoundsAndSurvivesBadData() {
        val store = SortLogStore(preferences)
        val first = store.record(emptyList(), deletedCount = 1, favoritedCount = 0, processedAtMillis = 10)
        val both = store.record(first, deletedCount = 0, favoritedCount = 2, processedAtMillis = 20)
        assertSame(both, store.record(both, deletedCount = 0, favoritedCount = 0))
        assertEquals(listOf(20L, 10L), store.load().map { it.processedAtMillis })
        preferences.edit().putString("landalin.sort-log.v1", "[{\"id\":\"x\"}]").commit()
        assertEquals(emptyList<Any>(), store.load())
    }

    @Test
    fun feedbackFallsBackToTheLegacySwitchUntilSet() {
        val feedback = FeedbackPreferences(context)
        assertTrue(feedback.soundEnabled)
        preferences.edit().putBoolean("landalin.sound-and-haptics-enabled.v1", false).commit()
        assertFalse(feedback.soundEnabled)
        assertFalse(feedback.hapticsEnabled)
        feedback.soundEnabled = true
        assertTrue(feedback.soundEnabled)
        assertFalse(feedback.hapticsEnabled)
    }

    @Test
    fun aTutorialIsPresentedUntilItsPageIsSeen() {
        val tutorials = TutorialProgressStore(context)
        tutorials.markSeen(TutorialPage.Log)
        assertFalse(tutorials.shouldPresent(TutorialPage.Log))
        assertTrue(tutorials.shouldPresent(TutorialPage.Home))
    }
}
