/*
 * Measures and empties the app's cache storage, grouped by the categories shown in the interface.
 * Fixed subdirectory names under cacheDir are assigned to photo/video, voice and music. Messages
 * are measured from DataStore files but cleared through the chat and feed cache classes. Every
 * other entry in cacheDir falls into Other. scan does all file walking on the IO dispatcher and
 * returns a breakdown sorted largest first; clear empties one category, and clearAll calls clear
 * for each enum entry in turn.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import coil.Coil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сканирование и очистка [android.content.Context.getCacheDir] по категориям интерфейса.
 */
object AppCacheManager {

    /**
     * Names are relative to cacheDir. scan and clear for Other skip any top-level directory named
     * here, so adding a name moves its size out of Other.
     */
    private val knownDirs: Map<CacheCategoryKind, List<String>> = mapOf(
        CacheCategoryKind.PhotosVideo to listOf(
            "coil_image_cache",
            "dve_media",
            "chat_video",
            "okhttp_cache",
        ),
        CacheCategoryKind.Voice to listOf(
            "chat_voice",
            "voice_record",
        ),
        CacheCategoryKind.Music to listOf(
            "feed_music_exo",
        ),
    )

    suspend fun scan(context: Context): AppCacheStats = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val root = app.cacheDir
        val bytes = mutableMapOf<CacheCategoryKind, Long>()

        for ((kind, names) in knownDirs) {
            bytes[kind] = names.sumOf { directorySize(File(root, it)) }
        }
        // Matches by prefix in filesDir/datastore, so a name such as
        // "flowchat_chat_list_cache.preferences_pb" is counted under its store name.
        bytes[CacheCategoryKind.Messages] =
            datastoreSize(app, "flowchat_chat_list_cache") +
                datastoreSize(app, "flowchat_feed_list_cache") +
                datastoreSize(app, "flowchat_chat_messages_cache")

        var other = 0L
        root.listFiles()?.forEach { f ->
            when {
                // Loose files without the "file_" prefix are counted here, and files with it are
                // added by the pass that follows, so every top-level file ends up in Other.
                !f.isDirectory -> if (!f.name.startsWith("file_")) other += f.length()
                knownDirs.values.any { it.contains(f.name) } -> Unit
                else -> other += directorySize(f)
            }
        }
        bytes[CacheCategoryKind.Other] = other
        val fileTempsRoot = root.listFiles()
            ?.filter { it.isFile && it.name.startsWith("file_") }
            ?.sumOf { it.length() }
            ?: 0L
        bytes[CacheCategoryKind.Other] = (bytes[CacheCategoryKind.Other] ?: 0L) + fileTempsRoot

        // Every enum entry gets a row, with 0 when nothing was measured, so bytesFor and the
        // interface always see all categories.
        val breakdown = CacheCategoryKind.entries
            .map { kind -> CacheCategoryBreakdown(kind, bytes[kind] ?: 0L) }
            .sortedByDescending { it.bytes }

        AppCacheStats(
            totalBytes = breakdown.sumOf { it.bytes },
            categories = breakdown,
        )
    }

    suspend fun clear(context: Context, kind: CacheCategoryKind) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val root = app.cacheDir
        when (kind) {
            CacheCategoryKind.PhotosVideo -> {
                knownDirs[kind]?.forEach { deleteDir(File(root, it)) }
                // Wrapped in runCatching so that a Coil failure cannot stop the rest of the
                // clearing.
                runCatching { Coil.imageLoader(app).memoryCache?.clear() }
                runCatching { Coil.imageLoader(app).diskCache?.clear() }
            }
            CacheCategoryKind.Voice -> {
                knownDirs[kind]?.forEach { deleteDir(File(root, it)) }
            }
            CacheCategoryKind.Music -> {
                knownDirs[kind]?.forEach { deleteDir(File(root, it)) }
                FeedMusicPlayer.clearDiskCache(app)
            }
            CacheCategoryKind.Messages -> {
                ChatListCache(app).clear()
                ChatMessagesCache(app).clearAll()
                FeedListCache(app).clearAll()
                Unit
            }
            CacheCategoryKind.Other -> {
                // Of the loose top-level files, only those starting with "file_" are deleted;
                // unknown directories are removed whole.
                root.listFiles()?.forEach { f ->
                    when {
                        !f.isDirectory -> if (f.name.startsWith("file_")) f.delete()
                        knownDirs.values.any { it.contains(f.name) } -> Unit
                        else -> deleteDir(f)
                    }
                }
            }
        }
    }

    suspend fun clearAll(context: Context) {
        CacheCategoryKind.entries.forEach { clear(context, it) }
    }

    fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var v = bytes.toDouble()
        var i = 0
        // Divides until the value drops below 1024 or the units run out; for example 1536 becomes
        // 1.5 with i=1, giving "1.5 KB", while 1023 stays "1023 B".
        while (v >= 1024 && i < units.lastIndex) {
            v /= 1024.0
            i++
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        return if (i == 0) "$bytes ${units[0]}" else String.format("%.1f %s", v, units[i])
    }

    private fun directorySize(dir: File): Long {
        if (!dir.exists()) return 0L
        if (dir.isFile) return dir.length()
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    private fun deleteDir(dir: File) {
        if (!dir.exists()) return
        // Walks bottom-up so that children go before their parents, because File.delete fails on a
        // non-empty directory; failed deletes are ignored.
        dir.walkBottomUp().forEach { it.delete() }
    }

    private fun datastoreSize(context: Context, storeName: String): Long {
        val dsDir = File(context.filesDir, "datastore")
        if (!dsDir.isDirectory) return 0L
        return dsDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(storeName) }
            ?.sumOf { it.length() }
            ?: 0L
    }
}
