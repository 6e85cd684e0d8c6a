/*
 * Shows how many items are queued for deletion and for favorites, colored red when anything is
 * queued for deletion and yellow otherwise.
 */
package com.landalin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SummaryConfirmLabel(
    state: LandaLinUiState,
) {
    Text(
        "确认删除 ${state.pendingTrash.size} 张、收藏 ${state.pendingFavorites.size} 张",
        color = if (state.pendingTrash.isEmpty()) LandaLinYellow else LandaLinRed,
    )
}
