// Stand-in for androidx.core.content.FileProvider (androidx.core:core, not served here).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the roots of res/xml/file_paths.xml: files under cacheDir as content://<authority>/cache/...
 * and files under filesDir as content://<authority>/files/..., read-only.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Only pdf and json are known; the real FileProvider maps any extension through MimeTypeMap.
     */
    override fun getType(uri: Uri): String =
        when (uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()) {
            "pdf" -> "application/pdf"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }

    /**
     * Always read-only whatever mode asks; the real FileProvider honours the mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val file = fileFor(context!!, uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        val row = columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() }
        return MatrixCursor(columns, 1).apply { addRow(row) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    /**
     * Throws, whereas the real FileProvider deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        // Fixed roots; the real class reads them from its paths XML meta-data.
        private fun roots(context: Context) = mapOf("cache" to context.cacheDir, "files" to context.filesDir)

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile
            for ((name, dir) in roots(context)) {
                val root = dir.canonicalFile
                if (path.startsWith(root)) {
                    val builder = Uri.Builder().scheme("content").authority(authority).appendPath(name)
                    path.relativeTo(root).invariantSeparatorsPath.split('/')
                        .filter { it.isNotEmpty() }.forEach { builder.appendPath(it) }
                    return builder.build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context)[segments.firstOrNull()]?.canonicalFile
                ?: throw FileNotFoundException("No root for $uri")
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            if (!file.startsWith(root)) throw SecurityException("Resolved path jumped beyond root: $uri")
            return file
        }
    }
}
