package com.landalin.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landalin.app.data.SortLogEntry
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun SummaryScreen(
    state: LandaLinUiState,
    onGoSorted: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Width is read in dp from the current configuration, and 600dp is where the wide branch
    // starts. Because it comes from LocalConfiguration, a rotation or resize recomposes with the
    // new value.
    val isWide = LocalConfiguration.current.screenWidthDp >= 600

    // Padding is applied after verticalScroll, so the 22dp inset scrolls with the content instead
    // of framing a fixed viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // This adds to the 22dp padding. spacedBy then puts 18dp between this spacer and the
        // header, so the first content sits 48dp below the top.
        Spacer(Modifier.height(8.dp))

        // ── 完成庆祝 ──────────────────────────────────────
        Column(
            modifier           = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text          = "🎉",
                fontSize      = 54.sp,
            )
            Text(
                text       = "处理完成",
                color      = Color.White,
                fontSize   = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text      = "本轮已将\"待删除\"移入回收站，\"已喜欢\"分类保存。",
                color     = Color.White.copy(alpha = 0.5f),
                fontSize  = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
        }

        // ── 统计卡片网格 ──────────────────────────────────
        if (isWide) {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Equal weights split the row evenly after the 10dp gap. For example, a 400dp row
                // gives each card 195dp.
                TotalCard(
                    count    = state.log.deletedCount,
                    label    = "移入回收站",
                    icon     = Icons.Default.RestoreFromTrash,
                    tint     = LandaLinRed,
                    modifier = Modifier.weight(1f),
                )
                TotalCard(
                    count    = state.log.favoritedCount,
                    label    = "保存到喜欢",
                    icon     = Icons.Default.Favorite,
                    tint     = LandaLinYellow,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier              = Modifier.fillMaxWidth(),
            ) {
                TotalCard(
                    count    = state.log.deletedCount,
                    label    = "移入回收站",
                    icon     = Icons.Default.RestoreFromTrash,
                    tint     = LandaLinRed,
                    modifier = Modifier.weight(1f),
                )
                TotalCard(
                    count    = state.log.favoritedCount,
                    label    = "保存到喜欢",
                    icon     = Icons.Default.Favorite,
                    tint     = LandaLinYellow,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // ── 操作按钮 ──────────────────────────────────────
        Button(
            onClick  = onGoSorted,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor = LandaLinRed,
                contentColor   = Color.White,
            ),
            shape = RoundedCornerShape(14.dp),
        ) {
            // The content description is null because the button's text already labels the action.
            Icon(Icons.Default.Check, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("继续整理", fontWeight = FontWeight.Bold)
        }

        TextButton(
            onClick  = onShare,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.Share, null, Modifier.size(16.dp), tint = Color.White.copy(0.5f))
            Spacer(Modifier.width(6.dp))
            Text("导出报告", color = Color.White.copy(0.5f), fontSize = 14.sp)
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Builds the log list into the given LazyListScope. The hint always comes first and the 24dp
 * spacer always comes last. An empty log shows a single EmptyLog item, and only that item receives
 * localRowUi.
 */
private fun sortLogItems(state: LandaLinUiState, localRowUi: SnapshotStateMap<String, Boolean>, lazyColumn: LazyListScope) {
    lazyColumn.item { LogHint() }
    if (state.sortLog.isEmpty()) {
        lazyColumn.item { EmptyLog(localRowUi) }
    } else {
        // Keys must be unique within sortLog, or the lazy list throws on duplicates. Stable keys
        // also let animateItem animate rows that move or leave over 200 ms, rather than treating
        // every row as changed.
        lazyColumn.items(state.sortLog, key = { it.id }) { entry ->
            LogRow(entry = entry, modifier = Modifier.animateItem(tween(200)))
        }
    }
    lazyColumn.item { Spacer(Modifier.height(24.dp)) }
}

@Composable
private fun LogHint() {
    // The 50-entry limit is only stated in this text. This function does not cap sortLog itself.
    Text(
        text       = "🔍  此处仅显示本轮最近 50 条\"删除\"和\"喜欢\"操作。更早的记录已在状态面板中汇总。",
        color      = Color.White.copy(alpha = 0.35f),
        fontSize   = 11.sp,
        lineHeight = 17.sp,
        modifier   = Modifier.padding(horizontal = 2.dp),
    )
}

@Composable
private fun TotalCard(
    count: Int,
    label: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon is decorative and has no content description. The label text below it names the
        // card.
        Icon(icon, null, Modifier.size(23.dp), tint)
        Text(
            text       = "$count",
            color      = Color.White,
            fontSize   = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

@Composable
private fun LogRow(
    entry: SortLogEntry,
    modifier: Modifier,
) {
    // Formatting runs again only when the timestamp changes, not on every recomposition. The
    // pattern is a long date with a short time in the simplified Chinese locale, whatever the
    // device locale is, using the default time zone.
    val timeText = remember(entry.processedAtMillis) {
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.SIMPLIFIED_CHINESE)
            .format(Date(entry.processedAtMillis))
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.055f), RoundedCornerShape(16.dp))
            .padding(15.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text       = timeText,
                color      = Color.White.copy(alpha = 0.88f),
                fontSize   = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text     = "本轮整理已完成",
                color    = Color.White.copy(alpha = 0.38f),
                fontSize = 11.sp,
            )
        }
        // Deleted comes before favorited, with the same icons and tints as the summary cards, so
        // both screens read the same way.
        CountPill(entry.deletedCount, Icons.Default.RestoreFromTrash, LandaLinRed)
        CountPill(entry.favoritedCount, Icons.Default.Favorite, LandaLinYellow)
    }
}
