/*
 * Holds one media item's metadata, with a URI-string key and video detection.
 */
package com.landalin.app.data

import android.net.Uri

data class MediaAsset(
    val id: Long,
    val uri: Uri,
    val mimeType: String,
    val takenAtMillis: Long,
    val durationMillis: Long,
    val isFavorite: Boolean,
    val width: Int,
    val height: Int,
) {
    val stableId: String
        get() = uri.toString()

    /**
     * The prefix match is case-sensitive: "video/mp4" counts as video, "image/jpeg" does not.
     */
    val isVideo: Boolean
        get() = mimeType.startsWith("video/")
}
