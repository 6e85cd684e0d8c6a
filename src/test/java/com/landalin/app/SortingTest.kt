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
}
