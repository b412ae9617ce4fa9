/*
 * Keeps one observable load state per chat image cache key and fills the local media cache in the
 * background. `ensure` checks the current state and the access records in `FlowChatMediaAccess`,
 * then launches `load` on an IO scope when no active job is recorded for the key. `load` uses a
 * valid cached file if one exists; otherwise it downloads, optionally decrypts end-to-end media,
 * checks the result with `toReady` and publishes `Ready`, `Forbidden`, `NotFound` or `Failed`.
 * `awaitReady` suspends until one of those terminal states appears, while `retry` cancels, clears
 * and restarts.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import ru.bridelio.flowchat.crypto.E2eMediaKeys

/** Tracks per-image load state and downloads chat images into the local media cache. */
object ChatMediaRepository {
    /**
     * The `SupervisorJob` keeps one failing load from cancelling the loads of other images, and
     * the handler logs anything that escapes a job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, t ->
        PhotoDebug.event("PHOTO_IMAGE_ERROR", error = t.message ?: t::class.java.simpleName)
    })
    /**
     * Holds one state flow per cache key, created lazily as `Idle` and never removed, so every
     * observer of the same image shares one flow.
     */
    private val stateByKey = ConcurrentHashMap<String, MutableStateFlow<ChatMediaUiState>>()
    /**
     * Holds the most recently launched job per key; `ensure` skips launching while it is active,
     * and `retry` cancels it.
     */
    private val jobByKey = ConcurrentHashMap<String, Job>()

    fun key(image: FlowChatDveImage): String = ChatWsMediaCoordinator.cacheKey(image)

    fun observe(image: FlowChatDveImage): StateFlow<ChatMediaUiState> = state(key(image))

    /**
     * An existing `Ready` with a non-empty file, a `Loading` backed by an active job, and
     * `Forbidden` or `NotFound` all return early; `Idle`, `Failed`, a `Ready` whose file has
     * vanished and a `Loading` with no live job go on to load.
     */
    fun ensure(context: Context, image: FlowChatDveImage) {
        val k = key(image)
        val flow = state(k)
        when (val current = flow.value) {
            is ChatMediaUiState.Ready ->
                if (current.file.isFile && current.file.length() > 0L) return
            is ChatMediaUiState.Loading ->
                if (jobByKey[k]?.isActive == true) return
            is ChatMediaUiState.Forbidden,
            is ChatMediaUiState.NotFound,
            -> return
            else -> Unit
        }
        if (FlowChatMediaAccess.isForbidden(image.url)) {
            flow.value = ChatMediaUiState.Forbidden()
            return
        }
        // When the access record says not to request again and it is marked `NOT_FOUND`, the state
        // is settled without any network call.
        if (!FlowChatMediaAccess.shouldRequest(image.url)) {
            val record = FlowChatMediaAccess.record(image.url)
            if (record?.state == "NOT_FOUND") {
                flow.value = ChatMediaUiState.NotFound()
                return
            }
        }
        if (jobByKey[k]?.isActive == true) return
        // The application context is captured so that the background job does not keep the
        // caller's context alive.
        val appCtx = context.applicationContext
        jobByKey[k] = scope.launch {
            load(appCtx, image, flow)
        }
    }

    /**
     * The state is reset to `Idle` because `ensure` would otherwise return early on a sticky
     * `Forbidden` or `NotFound`.
     */
    fun retry(context: Context, image: FlowChatDveImage) {
        val k = key(image)
        jobByKey.remove(k)?.cancel()
        FlowChatMediaAccess.clearForUserRetry(image.url)
        state(k).value = ChatMediaUiState.Idle
        ensure(context, image)
    }

    /**
     * This only waits and does not start a load itself, so a caller must trigger `ensure`, or the
     * wait stays on `Idle`/`Loading`; `first` returns at once if the state is already terminal.
     */
    suspend fun awaitReady(image: FlowChatDveImage): ChatMediaUiState.Ready {
        val terminal = observe(image).first { ui ->
            when (ui) {
                is ChatMediaUiState.Ready,
                is ChatMediaUiState.Failed,
                is ChatMediaUiState.Forbidden,
                is ChatMediaUiState.NotFound,
                -> true
                else -> false
            }
        }
        return when (terminal) {
            is ChatMediaUiState.Ready -> terminal
            is ChatMediaUiState.Forbidden -> throw ApiException("ws_media", "forbidden", 403)
            is ChatMediaUiState.NotFound -> throw ApiException("ws_media", "not_found", 404)
            is ChatMediaUiState.Failed -> throw ApiException("ws_media", terminal.error, terminal.httpStatus)
            else -> throw ApiException("ws_media", "media_state", 0)
        }
    }

    private fun state(key: String): MutableStateFlow<ChatMediaUiState> =
        stateByKey.getOrPut(key) { MutableStateFlow(ChatMediaUiState.Idle) }

    private suspend fun load(
        context: Context,
        image: FlowChatDveImage,
        flow: MutableStateFlow<ChatMediaUiState>,
    ) {
        val fileId = image.url
        val msgId = image.messageHash
        try {
            // On a cache hit, the image is published without downloading; a cached file that fails
            // `toReady` is deleted together with its preview, so neither is reused.
            val cached = DveMediaCache.materialize(context, fileId)
            if (cached != null && cached.length() > 0L) {
                val ready = toReady(context, image, cached)
                if (ready != null) {
                    PhotoDebug.event(
                        "PHOTO_CACHE_HIT",
                        messageHash = msgId,
                        mediaId = fileId,
                        receivedSize = ready.file.length(),
                        mime = ready.mime,
                        cachePath = ready.file.absolutePath,
                    )
                    flow.value = ready
                    FlowChatMediaAccess.noteHttpStatus(fileId, 200)
                    return
                }
                PhotoDebug.event(
                    "PHOTO_IMAGE_ERROR",
                    messageHash = msgId,
                    mediaId = fileId,
                    receivedSize = cached.length(),
                    cachePath = cached.absolutePath,
                    error = "cached file not an image",
                )
                cached.delete()
                DveMediaCache.previewPath(context, fileId).delete()
            }
            PhotoDebug.event(
                "PHOTO_CACHE_MISS",
                messageHash = msgId,
                mediaId = fileId,
                cachePath = DveMediaCache.path(context, fileId).absolutePath,
            )
            // `Loading` is set only after the cache check, so a cache hit goes straight from the
            // earlier state to `Ready`.
            flow.value = ChatMediaUiState.Loading()
            FlowChatMediaAccess.markLoading(fileId)
            val written = ChatAttachmentDownload.fetchChatImageFile(
                context,
                fileId,
                chatHash = image.chatHash,
                messageHash = msgId,
            )
            // Decryption runs on the materialized cache copy if there is one, and otherwise on the
            // file the download returned; it does nothing when no key exists for this id.
            val decrypted = DveMediaCache.materialize(context, fileId)
            if (decrypted != null) {
                maybeDecryptE2eFile(fileId, decrypted)
            } else {
                maybeDecryptE2eFile(fileId, written)
            }
            // A file that is present but not decodable becomes an `ApiException` with status 0,
            // which the catch below turns into `Failed`.
            val ready = toReady(context, image, DveMediaCache.materialize(context, fileId) ?: written)
                ?: throw ApiException("ws_media", "not_image", 0)
            PhotoDebug.event(
                "PHOTO_CACHE_WRITTEN",
                messageHash = msgId,
                mediaId = fileId,
                receivedSize = ready.file.length(),
                mime = ready.mime,
                cachePath = ready.file.absolutePath,
            )
            flow.value = ready
            FlowChatMediaAccess.noteHttpStatus(fileId, 200)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PhotoDebug.event(
                "PHOTO_IMAGE_ERROR",
                messageHash = msgId,
                mediaId = fileId,
                error = e.message ?: e::class.java.simpleName,
            )
            // For example, an `ApiException` with status 404 is recorded and becomes
            // `NotFound(404)`, while an I/O error gives status 0 and becomes `Failed(message, 0)`,
            // unless the access record already marks the id as forbidden.
            val status = when (e) {
                is ApiException -> e.httpStatus
                else -> 0
            }
            if (status > 0) {
                FlowChatMediaAccess.noteHttpStatus(fileId, status)
            }
            when {
                status == 403 || FlowChatMediaAccess.isForbidden(fileId) ->
                    flow.value = ChatMediaUiState.Forbidden(403)
                status == 404 ->
                    flow.value = ChatMediaUiState.NotFound(404)
                else ->
                    flow.value = ChatMediaUiState.Failed(e.message ?: "download", status)
            }
        }
    }

    /**
     * Decrypts the file in place with AES-GCM when a key is registered for the id; any failure is
     * swallowed by `runCatching`, leaving the file as it was.
     */
    private fun maybeDecryptE2eFile(fileId: String, file: File) {
        val e2e = E2eMediaKeys.get(fileId) ?: return
        runCatching {
            val enc = file.readBytes()
            val plain = ChatAttachmentCrypto.decryptAesGcm(enc, e2e.keyB64, e2e.ivB64)
            file.writeBytes(plain)
        }
    }

    /**
     * Returns null for a missing or empty file, for a file whose image bounds cannot be read, or
     * for one whose display copy cannot be produced; null is how the callers decide it is "not an
     * image".
     */
    private fun toReady(context: Context, image: FlowChatDveImage, file: File): ChatMediaUiState.Ready? {
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            PhotoDebug.event(
                "PHOTO_IMAGE_ERROR",
                messageHash = image.messageHash,
                mediaId = image.url,
                receivedSize = if (file.exists()) file.length() else 0L,
                cachePath = file.absolutePath,
                error = "file missing or empty",
            )
            return null
        }
        // The materialized cache copy is preferred over the file that was passed in; it is re-read
        // after decryption in case materializing yields a different file.
        var resolvedFile = DveMediaCache.materialize(context, image.url) ?: file
        maybeDecryptE2eFile(image.url, resolvedFile)
        resolvedFile = DveMediaCache.materialize(context, image.url) ?: resolvedFile
        val mime = ChatMediaSniff.resolveMime(DveMediaCache.mime(context, image.url), resolvedFile)
        val bounds = ChatMediaSniff.bounds(resolvedFile) ?: return null
        val preview = DveMediaCache.previewPath(context, image.url)
        // Images needing alpha, and stickers, are shown from the full file after proving they
        // decode at a 720 px cap; other images reuse an existing readable preview or get a freshly
        // written JPEG preview.
        val displayFile = when {
            ChatMediaSniff.needsAlpha(mime) || ChatAttachmentDownload.isChatStickerUrl(image.url) -> {
                (ChatMediaSniff.decodeSampled(resolvedFile, maxPx = 720) ?: return null).recycle()
                resolvedFile
            }
            !preview.isFile || preview.length() <= 0L || ChatMediaSniff.bounds(preview) == null -> {
                ChatMediaSniff.writePreviewJpeg(resolvedFile, preview) ?: return null
            }
            else -> preview
        }
        return ChatMediaUiState.Ready(
            file = resolvedFile,
            mime = mime,
            width = bounds.width,
            height = bounds.height,
            previewFile = displayFile,
        )
    }
}
