/*
 * Draws one thumbnail tile for the asset at a given index of a review list. The tile is a fixed
 * 76×96 dp rounded box with a border in the tint at 60% alpha, and a tap passes the index, not the
 * asset, to onSelect. Images load through the view model's imageLoader, and video tiles get a
 * centred white play icon.
 */
package com.landalin.app.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import com.landalin.app.data.MediaAsset

@Composable
internal fun LazyItemScope.SummaryReviewStripItem(
    items: List<MediaAsset>,
    index: Int,
    tint: Color,
    onSelect: (Int) -> Unit,
    context: Context,
    viewModel: LandaLinViewModel,
    title: String,
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]

    // Clip and border use the same 10 dp shape, so the outline follows the clipped corners.
    Box(
        modifier = Modifier
            .size(width = 76.dp, height = 96.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, tint.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .clickable { onSelect(index) },
        contentAlignment = Alignment.Center,
    ) {
        // Decodes at 180×240 px rather than full size; for videos it asks for the frame at 0 ms,
        // and title goes into the content description.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(item.uri)
                .apply { if (item.isVideo) videoFrameMillis(0) }
                .size(180, 240)
                .build(),
            contentDescription = "$title 缩略图",
            imageLoader = viewModel.imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        if (item.isVideo) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "视频",
                modifier = Modifier.size(24.dp),
                tint = Color.White,
            )
        }
    }
}
