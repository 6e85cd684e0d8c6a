package com.landalin.app

import android.net.Uri
import android.provider.MediaStore.MediaColumns
import com.landalin.app.data.SwipeAction
import com.landalin.app.ui.LandaLinViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class RoundTest : AppTest() {
    private fun flags(): Map<String, Pair<Int, Int>> {
        val cursor = activity.contentResolver.query(
            Uri.parse("content://media/external/file"), arrayOf("_id", "media_type", MediaColumns.IS_FAVORITE, MediaColumns.IS_TRASHED), null, null, null,
        )!!
        return cursor.use {
            buildMap {
                while (it.moveToNext()) {
                    put("content://media/external/images/media/${it.getLong(0)}", it.getInt(2) to it.getInt(3))
                }
            }
        }
    }

    private fun finishRound() {
        click("结束整理")
        click("完成本轮整理")
        click("确认删除")
    }

    @Test
    fun approvingBothPromptsFavoritesAndTrashesTheRoundAndLogsIt() {
        repeat(4) { media("$it.png") }
        launch()
        val (trashed, favorited, skipped) = state.assets
        click("删除")
        click("收藏")
        click("跳过")
        finishRound()
        answerPrompt(approve = true)
        answerPrompt(approve = true)

        val flags = flags()
        assertEquals(1 to 0, flags[favorited.stableId])
        assertEquals(0 to 1, flags[trashed.stableId])
        assertEquals(0 to 0, flags[skipped.stableId])
        assertEquals(listOf(1 to 1), state.sortLog.map { it.deletedCount to it.favoritedCount })
        assertShows("本轮已完成", "结果已保存到本机整理记录")

        click("继续整理")
        assertEquals(state.assets.last(), state.top)
        assertShows("2 / 3")
    }

    @Test
    fun decliningAPromptKeepsThePendingItems() {
        repeat(2) { media("$it.png") }
        launch()
        click("删除")
        finishRound()
        answerPrompt(approve = false)
        assertShows("系统操作已取消，待处理结果已保留。")
        assertEquals(listOf(SwipeAction.Trash), state.decisions.map { it.action })
        assertEquals(setOf(0 to 0), flags().values.toSet())
    }
}
