/*
 * Deduplicates and throttles media fetches. A cache hit returns at once. Otherwise the first
 * caller for a key registers a shared deferred in inflight and runs the download under a
 * two-permit semaphore, while later callers with the same key await that deferred. The downloader
 * stores the result through DveMediaCache, settles the deferred with the cached file or the error,
 * and then unregisters it.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ChatWsMediaCoordinator {
    // Downloads in progress, keyed by cacheKey, so concurrent callers share one transfer.
    private val inflight = ConcurrentHashMap<String, CompletableDeferred<File>>()
    /**
     * Caps concurrent downloads at two; callers beyond that suspend in withPermit until a permit
     * frees.
     */
    private val gate = Semaphore(2)

    /**
     * Chat hash, message hash and trimmed URL are joined with pipes, so URLs that differ only in
     * surrounding whitespace share one in-flight entry.
     */
    fun cacheKey(image: FlowChatDveImage): String =
        "${image.chatHash}|${image.messageHash}|${image.url.trim()}"

    suspend fun cachedOrDownload(
        context: Context,
        image: FlowChatDveImage,
        download: suspend () -> File,
    ): File {
        DveMediaCache.file(context, image.url)?.let { cached ->
            PhotoDebug.event(
                name = "PHOTO_CACHE_HIT",
                messageHash = image.messageHash,
                mediaId = image.url,
                receivedSize = cached.length(),
                mime = DveMediaCache.mime(context, image.url).orEmpty(),
                cachePath = cached.absolutePath,
                extra = "coordinator",
            )
            return cached
        }

        val key = cacheKey(image)
        val shared = CompletableDeferred<File>()
        // putIfAbsent is atomic, so exactly one caller per key wins and runs the download; the
        // others get the winner's deferred, and await rethrows its failure to them.
        val existing = inflight.putIfAbsent(key, shared)
        if (existing != null) {
            return existing.await()
        }
        try {
            // withPermit is inline, so the returns inside it leave cachedOrDownload directly and
            // the permit is still released.
            gate.withPermit {
                // Another download may have filled the cache while waiting for a permit.
                DveMediaCache.file(context, image.url)?.let { cached ->
                    shared.complete(cached)
                    return cached
                }
                val downloaded = download()
                // A missing or zero-length result is turned into an error, so waiters are never
                // handed an empty file.
                if (!downloaded.exists() || downloaded.length() <= 0L) {
                    throw ApiException("ws_media", "empty_cache", 0)
                }
                val mime = ChatMediaSniff.resolveMime(
                    DveMediaCache.mime(context, image.url),
                    downloaded,
                )
                val cached = DveMediaCache.rememberFile(context, image.url, downloaded, mime)
                PhotoDebug.event(
                    name = "PHOTO_CACHE_WRITTEN",
                    messageHash = image.messageHash,
                    mediaId = image.url,
                    expectedSize = downloaded.length(),
                    receivedSize = cached.length(),
                    mime = mime,
                    cachePath = cached.absolutePath,
                    extra = "exists=${cached.exists()}",
                )
                shared.complete(cached)
                return cached
            }
        } catch (e: Throwable) {
            shared.completeExceptionally(e)
            throw e
        } finally {
            // The two-argument remove drops the entry only while it still maps to this call's
            // deferred; after that, calls start again from the cache check.
            inflight.remove(key, shared)
        }
    }
}
