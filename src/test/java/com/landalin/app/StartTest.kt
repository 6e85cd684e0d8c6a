package com.landalin.app

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withMediaTheSortingScreenShowsTheFirstCard() {
        media("a.png")
        media("b.png")
        media("c.png")
        launch()
        assertShows("0 / 3", "照片", "删除", "收藏", "跳过")
        assertEquals(3, state.assets.size)
    }

    @Test
    fun withoutMediaTheEmptyLibraryScreenLoadsAgain() {
        launch()
        assertShows("相册已清空")
        media("a.png")
        click("重新载入")
        assertShows("0 / 1", "照片")
    }
}
