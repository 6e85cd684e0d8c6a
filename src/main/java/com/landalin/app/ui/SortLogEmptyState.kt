/*
 * Draws the centred placeholder for an empty sort log: a faded history icon above a heading and a
 * two-line note. When laid out, it reports its root bounds into the shared targets map under
 * "log.timeline". The log rows write to that same key, so a reader of that key gets a rectangle
 * whether or not the log has entries.
 */
package com.landalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SortLogEmptyState(private val targets: SnapshotStateMap<String, Rect>) {
    @Composable
    fun LazyItemScope.Content() {
        // Each positioning callback overwrites the map entry, and because the map is snapshot
        // state, anything reading it recomposes with the new rectangle.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(vertical = 54.dp)
                .onGloballyPositioned { targets["log.timeline"] = it.boundsInRoot() },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Default.History, null, modifier = Modifier.size(38.dp), tint = Color.White.copy(alpha = .28f))
            Text(
        "还没有整理记录", color = Color.White.copy(alpha = .75f), fontWeight = FontWeight.SemiBold)
            Text(
                "完成一次包含删除或收藏的整理后，\n时间和数量会保存在这台设备上。",
                color = Color.White.copy(alpha = .42f), textAlign = TextAlign.Center, lineHeight = 22.sp)
        }
    }
}
