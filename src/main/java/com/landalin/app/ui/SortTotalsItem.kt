/*
 * Lays out a full-width row of two total cards read from the UI state: the deleted count with a
 * red tint and the favorited count with a yellow tint. On each global positioning, the row writes
 * its bounds relative to the root into the shared targets map under "log.totals". Each write
 * replaces the previous rectangle, so the map keeps only the latest placement.
 */
package com.landalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

internal class SortTotalsItem(
    private val targets: SnapshotStateMap<String, Rect>,
    private val state: LandaLinUiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // spacedBy(12.dp) puts a single 12dp gap between the two cards, and the padding adds 12dp
        // above the row and 8dp below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 8.dp)
                .onGloballyPositioned { targets["log.totals"] = it.boundsInRoot() },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both cards have weight 1f, so they split the width left after the gap evenly.
            TotalCard(
                count = state.totalDeleted,
                label = "累计删除",
                icon = Icons.Default.RestoreFromTrash,
                tint = LandaLinRed,
                modifier = Modifier.weight(1f),
            )
            TotalCard(
                count = state.totalFavorited,
                label = "累计收藏",
                icon = Icons.Default.Favorite,
                tint = LandaLinYellow,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
