package com.landalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis

import com.landalin.app.data.MediaAsset

/**
 * One filmstrip cell for the review strip; only the current asset gets the thick yellow border and
 * no dimming.
 */
@Composable
private fun ReviewFilmstripThumbnail(
    asset: MediaAsset,
    isCurrent: Boolean,
    model: LandaLinViewModel,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(9.dp)
    // Clip comes before clickable so the press ripple stays inside the rounded corners.
    Box(
        modifier = Modifier
            .size(64.dp, 76.dp)
            .clip(shape)
            .clickable(onClick = onClick)
            .border(
                width = if (isCurrent) 3.dp else 1.dp,
                color = if (isCurrent) landaLinYellow else Color.White.copy(alpha = 0.18f),
                shape = shape
            ),
        contentAlignment = Alignment.Center
    ) {
        // Decodes at 160x200 pixels instead of full size, and keys the memory cache by stableId so
        // the same asset reuses its bitmap across recompositions.
        val request = ImageRequest.Builder(context)
            .data(asset.uri)
            .apply {
                // Videos show their first frame as the thumbnail
                if (asset.isVideo) videoFrameMillis(0L)
            }
            .size(160, 200)
            .memoryCacheKey("review.thumb.${asset.stableId}")
            .build()
        // Uses the view model's shared imageLoader so the cache key above hits the same memory
        // cache.
        AsyncImage(
            model = request,
            contentDescription = if (isCurrent) "当前照片" else "复核缩略图",
            imageLoader = model.imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        if (asset.isVideo) {
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = "视频",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }
        // Dim every thumbnail except the current one
        if (!isCurrent) {
            // Drawn after the play icon, so the icon is dimmed too.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)))
        }
    }
}

/**
 * Caller supplies the modifier, e.g. a weight so several stats share a row.
 */
@Composable
private fun SummaryStat(value: Int, label: String, icon: ImageVector, tint: Color, modifier: Modifier) {
    Column(
        modifier
            .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No description here because the value and label text are read instead.
        Icon(icon, contentDescription = null, modifier = Modifier.size(23.dp), tint = tint)
        Text(value.toString(), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.White.copy(alpha = 0.60f), fontSize = 11.sp)
    }
}
