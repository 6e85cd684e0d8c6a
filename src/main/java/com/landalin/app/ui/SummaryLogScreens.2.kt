package com.landalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landalin.app.data.MediaAsset

private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagOne(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readReviewGroup(state: MutableState<SummaryReviewGroup>): SummaryReviewGroup = state.value
private fun readReviewId(state: MutableState<String>): String = state.value
private fun readReviewCount(state: MutableLongState): Long = state.longValue
/**
 * Points the review at the trashed asset at index, which must be within ui.pendingTrash or the
 * lookup throws. The group and id are written before the counter.
 */
private fun trashPendingAt(
    ui: LandaLinUiState,
    group: MutableState<SummaryReviewGroup>,
    id: MutableState<String>,
    reviewCount: MutableLongState,
    index: Int,
) {
    writeReviewGroup(group, SummaryReviewGroup.Trash)
    writeReviewId(id, ui.pendingTrash[index].stableId)
    // The counter rises on every call, so reviewing the same asset twice still yields a new value
    // even when group and id are unchanged.
    writeReviewCount(reviewCount, readReviewCount(reviewCount) + 1L)
}
private fun favoritePendingAt(
    ui: LandaLinUiState,
    group: MutableState<SummaryReviewGroup>,
    id: MutableState<String>,
    reviewCount: MutableLongState,
    index: Int,
) {
    writeReviewGroup(group, SummaryReviewGroup.Favorite)
    writeReviewId(id, ui.pendingFavorites[index].stableId)
    writeReviewCount(reviewCount, readReviewCount(reviewCount) + 1L)
}
@Composable
private fun SummaryReviewStrip(
    title: String,
    items: List<MediaAsset>,
    accent: Color,
    viewModel: LandaLinViewModel,
    onReview: (Int) -> Unit,
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "$title · ${items.size}",
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by stableId keeps each item's state with its asset when the list changes;
            // duplicate stableIds make LazyRow throw.
            itemsIndexed(items, key = { _, asset -> asset.stableId }) { index, asset ->
                summaryReviewStripItem(index, asset, accent, onReview, context, viewModel, title)
            }
        }
    }
}
