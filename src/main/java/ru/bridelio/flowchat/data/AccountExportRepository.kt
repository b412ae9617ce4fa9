/*
 * Fetches an account export over HTTP and saves it as a JSON file in the device's
 * Downloads/FlowChat folder, then returns the file's Uri. exportAccountData runs on the IO
 * dispatcher and asks fetchExportBytes for bytes from two hosts in turn. It then passes the bytes,
 * with a timestamped name, to saveJsonToDownloads. A failed fetch comes back as null so the next
 * host is tried; ApiException, with httpStatus 0, is thrown when neither host yields bytes or when
 * saving fails.
 */
package ru.bridelio.flowchat.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AccountExportRepository(
    private val client: OkHttpClient = FlowChatHttp.newClient(),
) {
    /**
     * Suspends the caller while the work runs on Dispatchers.IO, and the second host is queried
     * only when the first yields null.
     */
    suspend fun exportAccountData(context: Context): Uri = withContext(Dispatchers.IO) {
        // Try the primary host first, then fall back to the web API host
        val bytes = fetchExportBytes(FlowChatHttp.hostUrl("https://api.messenger.example"))
            ?: fetchExportBytes(FlowChatHttp.hostUrl("https://web.messenger.example/api/"))
            ?: throw ApiException("export_failed", "Не удалось получить данные", 0)
        // A millisecond timestamp keeps names apart across exports, e.g.
        // flowchat_export_1700000000000.json.
        val fileName = "flowchat_export_${System.currentTimeMillis()}.json"
        saveJsonToDownloads(context, bytes, fileName)
    }

    private fun fetchExportBytes(baseUrl: String): ByteArray? {
        // trimEnd('/') prevents a doubled slash when the base ends in '/', as the fallback host
        // does.
        val url = baseUrl.trimEnd('/') + "/export_account.php"
        val request = Request.Builder().url(url).get().build()
        // getOrNull turns any thrown error, such as a network failure, into null, so the caller
        // moves on to the next host.
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A non-2xx status has already returned null from the whole method, and a missing
                // body also gives null.
                response.body?.bytes()
            }
        }.getOrNull()
    }

    private fun saveJsonToDownloads(context: Context, bytes: ByteArray, fileName: String): Uri {
        val resolver = context.contentResolver
        // Android 10 and above write through MediaStore, while older versions write the file
        // straight to the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/FlowChat")
                // IS_PENDING 1 hides the entry from other apps until the bytes are fully written.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val uri = resolver.insert(collection, values)
                ?: throw ApiException("export_failed", "Не удалось сохранить в «Загрузки»", 0)
            try {
                resolver.openOutputStream(uri)?.use { stream ->
                    stream.write(bytes)
                }
            } catch (e: Exception) {
                // Deletes the partly written row so that a failed write leaves no hidden entry.
                resolver.delete(uri, null, null)
                throw e
            } ?: run {
                resolver.delete(uri, null, null)
                throw ApiException("export_failed", "Не удалось записать файл", 0)
            }
            // values is reused with only IS_PENDING set to 0, so the update makes the file visible
            // without touching the other columns.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        }
        @Suppress("DEPRECATION")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // mkdirs does nothing when the folder already exists, and writeBytes replaces any file
        // with the same name.
        val appFolder = File(downloads, "FlowChat").apply { mkdirs() }
        val outFile = File(appFolder, fileName)
        outFile.writeBytes(bytes)
        return Uri.fromFile(outFile)
    }
}
