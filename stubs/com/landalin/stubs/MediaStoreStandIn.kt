/*
 * Stand-in for Android's media provider (authority "media") and its consent prompts, which
 * Robolectric does not have. Not part of the app: the start command (LandaLinStart) and the tests
 * register it. It keeps a row per file given to it in an SQLite table, answers queries with the
 * caller's own projection, selection, arguments and sort, opens the files behind
 * content://media/external/{images,video}/media/ID, and answers MediaStore.createFavoriteRequest
 * and createTrashRequest with a PendingIntent that carries the request. approve() does to the rows
 * what the system does when the person consents; a declined prompt changes nothing.
 */
package com.landalin.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private var requestCount = 0

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT NOT NULL, " +
                "media_type INTEGER NOT NULL, mime_type TEXT, datetaken INTEGER, date_added INTEGER, " +
                "duration INTEGER NOT NULL DEFAULT 0, width INTEGER, height INTEGER, " +
                "is_favorite INTEGER NOT NULL DEFAULT 0, is_pending INTEGER NOT NULL DEFAULT 0, " +
                "is_trashed INTEGER NOT NULL DEFAULT 0)",
        )
        return true
    }

    /** Adds a row for an image or video file; its type comes from its name, its size from its header. */
    fun add(file: File, takenAtMillis: Long = file.lastModified()): Uri {
        val mime = URLConnection.guessContentTypeFromName(file.name)
            ?: throw IllegalArgumentException("not an image or video: $file")
        val isVideo = mime.startsWith("video/")
        require(isVideo || mime.startsWith("image/")) { "not an image or video: $file" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (!isVideo) BitmapFactory.decodeFile(file.path, bounds)
        val id = db.insertOrThrow("files", null, ContentValues().apply {
            put(FileColumns.DATA, file.absolutePath)
            put(FileColumns.MEDIA_TYPE, if (isVideo) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
            put(FileColumns.MIME_TYPE, mime)
            put(FileColumns.DATE_TAKEN, takenAtMillis)
            put(FileColumns.DATE_ADDED, file.lastModified() / 1000)
            put(FileColumns.WIDTH, bounds.outWidth.coerceAtLeast(0))
            put(FileColumns.HEIGHT, bounds.outHeight.coerceAtLeast(0))
        })
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return ContentUris.withAppendedId(collection, id)
    }

    /** Adds every image and video file in folder, in name order. */
    fun addFolder(folder: File): List<Uri> =
        folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map { add(it) }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

    override fun getType(uri: Uri): String? = row(uri, FileColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = row(uri, FileColumns.DATA) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** MediaStore.create*Request: the system's answer is a PendingIntent for its consent screen. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val request = Intent(method).putExtras(requireNotNull(extras))
        val pending = PendingIntent.getActivity(context, requestCount++, request, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, pending) }
    }

    /** The person approved the prompt for request: its values (is_favorite or is_trashed) reach its items. */
    @Suppress("DEPRECATION")
    fun approve(request: Intent) {
        val items = request.getParcelableExtra<ClipData>(MediaStore.EXTRA_CLIP_DATA)!!
        val values = request.getParcelableExtra<ContentValues>(MediaStore.EXTRA_CONTENT_VALUES)!!
        for (i in 0 until items.itemCount) {
            db.update("files", values, "_id=?", arrayOf(ContentUris.parseId(items.getItemAt(i).uri).toString()))
        }
    }

    private fun row(uri: Uri, column: String): String? =
        db.query("files", arrayOf(column), "_id=?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("insert")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("delete")
}
