package com.landalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

// Log screen: header with back and tutorial buttons, the scrollable log list,
// and the tutorial overlay.
@Composable
fun SortLogScreen(state: LandaLinUiState, onBack: () -> Unit) {
    val context = LocalContext.current
    val tutorialStore = remember { TutorialProgressStore(context) }
    // This is snapshot state, so target changes from the cards recompose the overlay that reads
    // them.
    val tutorialTargets = remember { mutableStateMapOf<String, TutorialTarget>() }
    var isTutorialVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the screen enters composition. It opens the tutorial
    // only if the store says this page should be presented. The help button opens it regardless.
    LaunchedEffect(Unit) {
        if (tutorialStore.shouldPresent(TutorialPage.Log)) {
            isTutorialVisible = true
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.align(Alignment.Center).widthIn(max = 680.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onClick = onBack)
                // The two equal-weight spacers centre the title between the back and help buttons.
                Spacer(Modifier.weight(1f))
                Text("整理记录", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                TutorialHelpButton { isTutorialVisible = true }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                buildLogList(state, tutorialTargets, this)
            }
        }

        // It is placed after the Column in the Box so the overlay draws on top of the list.
        if (isTutorialVisible) {
            TutorialOverlay(
                page = TutorialPage.Log,
                steps = listOf(
                    TutorialStep(
                        "log.totals",
                        "这是这台设备上的累计结果",
                        "只统计已经成功完成的删除和收藏。"
                    ),
                    TutorialStep(
                        "log.timeline",
                        "每次处理都会留下一行",
                        "记录只有时间和数量，不包含跳过数，也没有任何照片信息。"
                    )
                ),
                targets = tutorialTargets,
                store = tutorialStore,
                onFinish = { isTutorialVisible = false }
            )
        }
    }
}

private fun buildLogList(state: LandaLinUiState, targets: SnapshotStateMap<String, TutorialTarget>, scope: LazyListScope) {
    scope.item {
        // stepId and texts match the "log.totals" step passed to TutorialOverlay.
        TutorialSectionCard(modifier = Modifier.fillMaxWidth(), targets = targets, stepId = "log.totals", title = "这是这台设备上的累计结果", subtitle = "只统计已经成功完成的删除和收藏。") {
            LogTotalContent(state = state)
        }
    }
    // The heading and timeline card exist only when the log has entries. The totals card is always
    // present, so an empty log has no "log.timeline" card.
    if (state.log.isNotEmpty()) {
        scope.item {
            Text(
                "操作时间线",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
                textAlign = TextAlign.Start
            )
        }
        scope.item {
            // stepId and texts match the "log.timeline" step passed to TutorialOverlay, so that
            // step has a card with the same id and wording.
            TutorialSectionCard(modifier = Modifier.fillMaxWidth(), targets = targets, stepId = "log.timeline", title = "每次处理都会留下一行", subtitle = "记录只有时间和数量，不包含跳过数，也没有任何照片信息。") {
                val items = state.log
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows at most the first 14 entries of state.log in the order given; any
                    // later entries are not drawn. With 20 entries, rows 0 to 13 appear.
                    items.take(14).forEachIndexed { i, e ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Delete is red; every other action is green, which matches the "收藏"
                            // label below.
                            val c = if (e.action == SortAction.Delete) Color(0xFFF87171) else Color(
                                0xFF4ADE80
                            )
                            Icon(Icons.Default.Circle, null, modifier = Modifier.size(8.dp), tint = c)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                remember(e.timestamp) {
                                    DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT,
                                        DateFormat.SHORT
                                    ).format(Date(e.timestamp))
                                }, color = Color(
                                    0xFF9A9A9A
                                ), fontSize = 12.sp
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                "${if (e.action == SortAction.Delete) "删除" else "收藏"} ${e.photoCount} 项",
                                color = Color(0xFFD9D9D9),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
