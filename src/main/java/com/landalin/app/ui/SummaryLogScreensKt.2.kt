package com.landalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.landalin.app.data.MediaAsset

// Full-screen review dialog: shows one asset at a time with a top bar, the photo or video,
// a filmstrip and previous, keep and next buttons.
@Composable
private fun SummaryReviewDialog(
    title: String,
    filteredAssets: List<MediaAsset>,
    stableId: String?,
    assetVersion: Long,
    model: LandaLinViewModel,
    onSelect: (MediaAsset, Boolean) -> Unit,
    onKeep: (MediaAsset) -> Unit,
    onDismiss: () -> Unit
) {
    val ids = filteredAssets.map { it.stableId }
    val index = ReviewNavigation.indexForId(ids, stableId)
    // Indexing throws if filteredAssets is empty, so callers must open this dialog only with at
    // least one asset.
    val asset = filteredAssets[index]
    fun selectIndex(targetIndex: Int, force: Boolean = false) {
        // getOrNull makes out-of-range targets a no-op, so index - 1 on the first asset or index +
        // 1 on the last does nothing.
        filteredAssets.getOrNull(targetIndex)?.let {
            onSelect(it, force)
        }
    }
    val assetStableId: String = asset.stableId
    // Keyed on the shown asset and the whole id list, so prefetching reruns when the user moves or
    // when the list itself changes.
    LaunchedEffect(assetStableId, ids) {
        model.prefetchReview(filteredAssets, index)
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        // The safeDrawing padding keeps the bars and buttons clear of cutouts and system bars,
        // since the dialog draws beneath them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, null, tint = Color.White) }
                Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.weight(1f))
                // Shows a 1-based position: index 0 of 12 assets reads "1 / 12".
                Text("${index + 1} / ${filteredAssets.size}", color = Color.White.copy(alpha = .62f), fontSize = 13.sp)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Keying by stableId discards the zoom or playback state of the previous asset
                // instead of reusing it for the next one.
                key(asset.stableId) {
                    if (asset.isVideo) {
                        InlineVideo(asset, model.imageLoader)
                    } else {
                        // onPrevious and onNext are null at the list ends, matching the disabled
                        // Prev and Next buttons.
                        ZoomablePhoto(
                            asset = asset,
                            model = model,
                            onPrevious = if (index > 0) {
                                { selectIndex(index - 1) }
                            } else null,
                            onNext = if (index < filteredAssets.lastIndex) {
                                { selectIndex(index + 1) }
                            } else null,
                        )
                    }
                }
            }
            ReviewFilmstrip(
                assets = filteredAssets,
                selectedId = asset.stableId,
                assetVersion = assetVersion,
                model = model,
                onSelect = { reviewIndex -> selectIndex(reviewIndex, false) },
                onToggle = { reviewIndex -> selectIndex(reviewIndex, true) }
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(
                    onClick = { selectIndex(index - 1) },
                    enabled = index > 0,
                    modifier = Modifier.width(72.dp)
                ) { Text("Prev") }
                Button(
                    onClick = { onKeep(asset) },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LandaLinYellow,
                        contentColor = Color.Black
                    )
                ) { Text("Keep") }
                TextButton(
                    onClick = { selectIndex(index + 1) },
                    enabled = index < filteredAssets.lastIndex,
                    modifier = Modifier.width(72.dp)
                ) { Text("Next") }
            }
        }
    }
}
