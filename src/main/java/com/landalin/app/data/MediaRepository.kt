/*
 * Reads images, and optionally videos, from the shared external media store and turns each row
 * into a MediaAsset with a content URI for its kind. Every public call runs a fresh query on the
 * IO dispatcher, and nothing is cached between calls. assets and shuffledAssets return the whole
 * library, either newest capture first or in random order. neighbors queries everything again,
 * sorts it by capture time and passes a window around one asset to SessionLogic.timeline.
 */
package com.landalin.app.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaRepository(context: Context) {
    private val resolver: ContentResolver = context.contentResolver

    suspend fun assets(includeVideos: Boolean): List<MediaAsset> = withContext(Dispatchers.IO) {
        queryAssets(includeVideos)
    }

    /**
     * The shuffle happens after withContext returns, so it runs on the caller's dispatcher rather
     * than on IO.
     */
    suspend fun shuffledAssets(includeVideos: Boolean): List<MediaAsset> =
        assets(includeVideos).shuffled()

    /**
     * Always queries videos too, whatever the caller shows elsewhere. With index 10 and radius 8
     * the slice is sorted[2 until 19], at most 17 items; near either end it is clipped, so index 3
     * gives sorted[0 until 12]. An asset no longer in the store comes back alone.
     */
    suspend fun neighbors(asset: MediaAsset, radius: Int = 8): List<MediaAsset> = withContext(Dispatchers.IO) {
        // Ascending order reverses the query's newest-first sort, so earlier captures come before
        // the current one.
        val sorted = queryAssets(true).sortedBy { it.takenAtMillis }
        val index = sorted.indexOfFirst { it.stableId == asset.stableId }
        if (index < 0) return@withContext listOf(asset)
        val from = (index - radius).coerceAtLeast(0)
        val to = (index + radius + 1).coerceAtMost(sorted.size)
        // Items with the same timestamp as the asset, the asset itself included, land in before;
        // timeline then drops the repeated current by stableId and keeps the copy at its sorted
        // position.
        SessionLogic.timeline(
            before = sorted.subList(from, to).filter { it.takenAtMillis <= asset.takenAtMillis },
            current = asset,
            after = sorted.subList(from, to).filter { it.takenAtMillis > asset.takenAtMillis }
        ) { it.stableId }
    }

    private fun queryAssets(includeVideos: Boolean): List<MediaAsset> {
        // The combined files table returns images and videos in one cursor with a single sort
        // order.
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.IS_FAVORITE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT
        )
        val mediaFilter = if (includeVideos) {
            "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=?)"
        } else {
            "${MediaStore.Files.FileColumns.MEDIA_TYPE}=?"
        }
        // Leaves out rows that are still being written or are in the trash.
        val selection = "$mediaFilter AND ${MediaStore.MediaColumns.IS_PENDING}=0 AND ${MediaStore.MediaColumns.IS_TRASHED}=0"
        // The argument order must match the placeholders in mediaFilter.
        val args = if (includeVideos) {
            arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
        } else {
            arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
        }
        // Newest capture comes first, and rows with an equal DATE_TAKEN fall back to the newest
        // addition.
        val sort = "${MediaStore.Files.FileColumns.DATE_TAKEN} DESC, ${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        val output = mutableListOf<MediaAsset>()

        // A null cursor gives an empty list, and use closes the cursor even if reading a row
        // throws.
        resolver.query(collection, projection, selection, args, sort)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val typeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
            val takenColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_TAKEN)
            val addedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION)
            val favoriteColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.IS_FAVORITE)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT)
            // Content URIs already emitted, so each item appears only once
            val seen = mutableSetOf<String>()

            while (cursor.moveToNext()) {
                val rowId = cursor.getLong(idColumn)
                val isVideo = cursor.getInt(typeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // The URI is built on the images or videos collection picked by MEDIA_TYPE, not on
                // the files table that was queried.
                val contentUri = ContentUris.withAppendedId(
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    rowId
                )
                val key = contentUri.toString()
                if (!seen.add(key)) continue
                val taken = cursor.getLong(takenColumn)
                // DATE_ADDED is stored in seconds while DATE_TAKEN is in milliseconds, so scaling
                // puts the fallback on the same scale: 5 seconds becomes 5000 ms.
                val added = cursor.getLong(addedColumn) * 1_000L
                // A null MIME type becomes a wildcard for its kind. A capture time of zero or
                // below falls back to the added time. Favorite is true only when the stored value
                // is exactly 1.
                output += MediaAsset(
                    id = rowId,
                    uri = contentUri,
                    mimeType = cursor.getString(mimeColumn) ?: if (isVideo) "video/*" else "image/*",
                    takenAtMillis = if (taken > 0L) taken else added,
                    durationMillis = cursor.getLong(durationColumn),
                    isFavorite = cursor.getInt(favoriteColumn) == 1,
                    width = cursor.getInt(widthColumn),
                    height = cursor.getInt(heightColumn)
                )
            }
        }
        return output
    }
}
