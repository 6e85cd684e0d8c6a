/*
 * Renders the filmstrip thumbnail for the asset at one lazy-list index. It marks the thumbnail
 * current when its stableId equals selectedId, and a click passes that same index back to onTap.
 */
package com.landalin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.landalin.app.data.MediaAsset

internal class ReviewItemContent(
    private val items: List<MediaAsset>,
    private val selectedId: String,
    private val viewModel: LandaLinViewModel,
    private val onTap: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items' bounds, or the list lookup throws.
        val asset = items[index]
        ReviewFilmstripThumbnail(
            asset = asset,
            isCurrent = asset.stableId == selectedId,
            model = viewModel,
            onClick = { onTap(index) },
        )
    }
}
