package com.landalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landalin.app.data.MediaAsset
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

// Review selection helper and the review filmstrip composable, which centres and scrolls the thumbnail strip.
private fun selectReviewDialogIndex(
    items: List<MediaAsset>,
    selectViewerAsset: (asset: MediaAsset, syncReviewMedia: Boolean) -> Unit,
    idx: Int,
    syncReviewMedia: Boolean = true,
) {
    // An out-of-range idx selects nothing.
    items.getOrNull(idx)?.let { selectViewerAsset(it, syncReviewMedia) }
}

@Composable
private fun ReviewFilmstrip(
    assets: List<MediaAsset>,
    selectedId: String,
    centerRequest: Long,
    viewModel: LandaLinViewModel,
    onCentered: (Int) -> Unit,
    onTap: (Int) -> Unit,
) {
    val listState = rememberLazyListState()
    var programmaticScroll by remember { mutableStateOf(false) }
    val selectedIndex = ReviewNavigation.indexForId(assets.map { it.stableId }, selectedId)
    val stableIds = assets.map { it.stableId }

    // Reports the thumbnail closest to the centre while the user scrolls by hand.
    LaunchedEffect(listState, stableIds) {
        snapshotFlow {
            val layout = listState.layoutInfo
            // Returns null, which is filtered out, when the user isn't dragging or while a
            // programmatic scroll runs, so re-centering never feeds back into onCentered.
            if (!listState.isScrollInProgress || programmaticScroll) return@snapshotFlow null
            ReviewNavigation.closestToCenter(
                layout.visibleItemsInfo.map { FilmstripItem(it.index, it.offset, it.size) },
                layout.viewportStartOffset,
                layout.viewportEndOffset,
            )
        }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { centeredIdx -> onCentered(centeredIdx) }
    }

    BoxWithConstraints(Modifier.fillMaxWidth().height(88.dp)) {
        // Side padding that lets the first and last 64.dp thumbnail sit in the centre.
        val rowCenterPad = ((maxWidth - 64.dp) / 2).coerceAtLeast(0.dp)
        val stableKeys = assets.map { it.stableId }

        // A new centerRequest value re-centers even when the selection is unchanged, and a changed
        // asset list re-runs it. selectedIndex is read when the effect starts.
        LaunchedEffect(centerRequest, stableKeys) {
            scrollReviewFilmstripToIndex(
                items = assets,
                listState = listState,
                idx = selectedIndex,
                onProgrammaticChange = { programmaticScroll = it },
            )
        }

        // With the padding above, a 360.dp-wide box gets 148.dp on each side, so index 0 can sit
        // in the centre.
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = rowCenterPad),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            itemsIndexed(
                assets,
                key = { _, item -> item.stableId },
            ) { index, _ ->
                filmstripReviewItem(
                    items = assets,
                    index = index,
                    currentId = selectedId,
                    model = viewModel,
                    selectItem = { onTap(it) },
                )
            }
        }
    }
}
