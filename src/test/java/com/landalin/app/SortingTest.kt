package com.landalin.app

import com.landalin.app.data.SwipeAction
import org.junit.Assert.assertEquals
import org.junit.Test

class SortingTest : AppTest() {
    @Test
    fun buttonsAndSwipesRecordDecisionsAndUndoStepsBack() {
        repeat(5) { media("$it.png") }
        launch()
        val queue = state.assets
        click("删除")
        click("收藏")
        click("跳过")
        drag("照片", dx = -300f, dy = 0f)
        assertEquals(listOf(SwipeAction.Trash, SwipeAction.Favorite, SwipeAction.Skip, SwipeAction.Trash), state.decisions.map { it.action })
        assertEquals(queue.take(4), state.decisions.map { it.asset })
        assertShows("4 / 5")

        click("撤销")
        assertEquals(queue[3], state.top)
        assertEquals(3, state.decisions.size)
        assertShows("3 / 5")
    }

    @Test
    fun endingOpensTheSummaryAndResumingReturnsToTheSameCard() {
        repeat(3) { media("$it.png") }
        launch()
        click("删除")
        val card = state.top
        click("结束整理")
        assertShows("整理小结", "待删除", "1")
        click("继续整理")
        assertEquals(card, state.top)
        assertShows("1 / 3", "照片")
    }

    @Test
    fun aSavedSessionIsRestoredOnTheNextStart() {
        repeat(3) { media("$it.png") }
        launch()
        click("删除")
        click("收藏")
        val before = state
        restart()
        assertEquals(before.assets, state.assets)
        assertEquals(before.decisions, state.decisions)
        assertShows("2 / 3")
    }
}
