package com.landalin.app

import com.landalin.app.ui.FeedbackPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MenuTest : AppTest() {
    @Test
    fun includeVideosRebuildsTheRestOfTheQueue() {
        media("a.png")
        media("b.png")
        val video = media("c.mp4")
        launch()
        assertFalse(state.assets.any { it.stableId == video })
        click("更多")
        click("包含视频")
        assertTrue(state.includeVideos)
        assertTrue(state.assets.drop(1).any { it.stableId == video })
        click("包含视频")
        assertFalse(state.assets.drop(1).any { it.stableId == video })
    }

    @Test
    fun twoQuickTogglesApplyTheSecondChoiceWithoutAnError() {
        media("a.png")
        media("b.png")
        media("c.mp4")
        launch()
        // The second toggle comes while the first one's query is still running.
        model.setIncludeVideos(true)
        model.setIncludeVideos(false)
        settle()
        assertNull(state.error)
        assertFalse(state.includeVideos)
        assertEquals(2, state.assets.size)
    }

    @Test
    fun soundAndVibrationSwitchesStayAfterARestart() {
        media("a.png")
        launch()
        click("更多")
        click("音效")
        click("震动")
        restart()
        val preferences = FeedbackPreferences(RuntimeEnvironment.getApplication())
        assertFalse(preferences.soundEnabled)
        assertFalse(preferences.hapticsEnabled)
        click("更多")
        click("音效")
        assertTrue(preferences.soundEnabled)
    }
}
