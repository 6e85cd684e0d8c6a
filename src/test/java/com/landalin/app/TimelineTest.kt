package com.landalin.app

import com.landalin.app.data.SwipeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimelineTest : AppTest() {
    private fun header() = texts().single { "·" in it }

    @Test
    fun aTappedPhotoOpensWithItsNeighboursAndSelectModeMarksThem() {
        val days = mapOf(media("a.png", day = 3) to "1月4日", media("b.png", day = 1) to "1月2日", media("c.png", day = 2) to "1月3日")
        launch()
        val card = state.top!!
        tap("照片")
        assertTrue(header().contains(days.getValue(card.stableId)))
        // The filmstrip holds the neighbours oldest first.
        clickUnlabelled(0)
        assertTrue(header().contains("1月2日"))
        clickUnlabelled(2)
        assertTrue(header().contains("1月4日"))

        click("选择")
        clickUnlabelled(0)
        clickUnlabelled(1)
        click("标记删除 2 张")
        assertShows("已标记删除 2 张，回到汇总页执行")
        assertEquals(listOf(SwipeAction.Trash to false, SwipeAction.Trash to false), state.decisions.map { it.action to it.advancesQueue })
        click("返回")
        assertShows("删除", "收藏", "跳过")
    }

    @Test
    fun aPhotoPinchedBackOutSitsAtFitAndCentre() {
        media("a.png")
        launch()
        tap("照片")
        val fit = node("照片预览").boundsInRoot
        pinch("照片预览", 40f, 160f)
        drag("照片预览", 100f, 100f)
        pinch("照片预览", 160f, 16f)
        assertEquals(fit, node("照片预览").boundsInRoot)
    }
}
