/*
 * Helps locate and open files saved from chats, using display paths of the form
 * "Downloads/FlowChat/name". queryDisplayPath reads the name and relative path from MediaStore on
 * Android 10+ and normalizes them. It falls back to the fixed folder when only the name is known.
 * openSavedFile offers a chooser for a content URI, and uriForCacheFile turns a cache file into a
 * FileProvider URI.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import ru.bridelio.flowchat.R

object ChatDownloadOpen {
    /** Folder shown in MediaStore / Files for FlowChat downloads. */
    fun displayPathForDownloads(displayName: String): String =
        "Downloads/FlowChat/$displayName"

    /**
     * Renames the MediaStore folder "Download/" to "Downloads/", so "Download/FlowChat/a.pdf"
     * becomes "Downloads/FlowChat/a.pdf"; other paths are only trimmed.
     */
    fun normalizeDownloadsDisplayPath(path: String): String {
        val p = path.trim()
        return when {
            p.startsWith("Download/") -> "Downloads/${p.removePrefix("Download/")}"
            else -> p
        }
    }

    /** Display path of a saved file ("Downloads/FlowChat/name") read from MediaStore. */
    fun queryDisplayPath(context: Context, uri: Uri): String? {
        // The RELATIVE_PATH column exists only from API 29, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val name = cursor.getString(0).orEmpty()
                // Dropping the trailing slash gives exactly one separator when joined, e.g.
                // "Download/FlowChat/" plus "a.pdf".
                val relative = cursor.getString(1).orEmpty().trimEnd('/')
                when {
                    relative.isNotEmpty() && name.isNotEmpty() -> normalizeDownloadsDisplayPath("$relative/$name")
                    name.isNotEmpty() -> displayPathForDownloads(name)
                    else -> null
                }
            }
        }.getOrNull()
    }

    fun openSavedFile(context: Context, uri: Uri, mime: String) {
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime.ifBlank { "*/*" })
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Errors such as no app being able to handle the intent are swallowed silently.
        runCatching {
            context.startActivity(
                Intent.createChooser(view, context.getString(R.string.chats_download_open)),
            )
        }
    }

    fun uriForCacheFile(context: Context, file: File, mime: String): Uri =
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
}
