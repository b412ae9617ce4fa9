/*
 * Coil fetcher that turns a FlowChatDveImage into a downsampled BitmapDrawable. fetch runs on the
 * IO dispatcher and first fails fast for URLs that FlowChatMediaAccess has marked forbidden or not
 * found. WebSocket-binary chat media is taken from a file prepared by ChatMediaRepository.
 * Everything else goes through the HTTP path: it reads DveMediaCache first, and on a miss it
 * downloads, caches and then decodes. Both paths cap the decoded size with targetMaxSidePx, which
 * is derived from the size Coil requests.
 */
package ru.bridelio.flowchat.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import coil.ImageLoader
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options
import coil.size.Dimension
import coil.size.Size
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import ru.bridelio.flowchat.data.ChatMediaRepository
import ru.bridelio.flowchat.data.ChatMediaSniff
import ru.bridelio.flowchat.data.DveMediaCache
import ru.bridelio.flowchat.data.FeedDveTransport
import ru.bridelio.flowchat.data.FlowChatDveImage
import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.data.FlowChatMediaAccess
import ru.bridelio.flowchat.data.PhotoDebug

class DveMediaFetcher(
    private val callFactory: Call.Factory,
    private val image: FlowChatDveImage,
    private val context: Context,
    private val options: Options,
) : Fetcher {
    /**
     * The whole body runs on Dispatchers.IO because it uses blocking OkHttp execute, file checks
     * and bitmap decoding. The 403 and 404 checks come before any routing, so a known-bad URL
     * never reaches the network or the repository.
     */
    override suspend fun fetch(): FetchResult =
        withContext(Dispatchers.IO) {
            if (FlowChatMediaAccess.isForbidden(image.url)) {
                throw IOException("media http 403")
            }
            // When record returns null, the safe call gives null, which is not equal to
            // "NOT_FOUND", so the fetch continues.
            if (FlowChatMediaAccess.record(image.url)?.state == "NOT_FOUND") {
                throw IOException("media http 404")
            }
            if (FlowChatMedia.isWsBinaryChatMediaUrl(image.url)) {
                return@withContext fetchChatMediaViaWebSocket()
            }
            fetchHttpEnvelope()
        }

    /**
     * ensure must run before awaitReady, which suspends until the repository reports the media as
     * ready or fails.
     */
    private suspend fun fetchChatMediaViaWebSocket(): FetchResult {
        ChatMediaRepository.ensure(context, image)
        val ready =
            try {
                ChatMediaRepository.awaitReady(image)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                PhotoDebug.event(
                    "PHOTO_IMAGE_ERROR",
                    image.messageHash,
                    image.url,
                    error = e.message ?: e.javaClass.simpleName,
                )
                // Any other failure is logged and then wrapped in an IOException, falling back to
                // "ws media" when the message is null.
                throw IOException(e.message ?: "ws media", e)
            }
        // Legacy runtimes prefer the smaller preview; otherwise the full file wins.
        val file =
            when {
                FlowChatLegacyProfile.isLegacyRuntime() &&
                    ready.previewFile.isFile &&
                    ready.previewFile.length() > 0 -> ready.previewFile
                ready.file.isFile && ready.file.length() > 0 -> ready.file
                ready.previewFile.isFile && ready.previewFile.length() > 0 -> ready.previewFile
                else -> DveMediaCache.materialize(context, image.url)
            }
        // materialize may yield null or an empty file, and both cases end here as a failure.
        if (file == null || !file.isFile || file.length() <= 0L) {
            throw IOException("ws media empty")
        }
        val mime = ChatMediaSniff.resolveMime(ready.mime, file)
        PhotoDebug.event(
            "PHOTO_IMAGE_SOURCE",
            image.messageHash,
            image.url,
            receivedSize = file.length(),
            mime = mime,
            cachePath = file.absolutePath,
        )
        // Only the full file counts as DISK; a preview or a materialized file is reported as
        // NETWORK.
        val source =
            if (ready.file == file) {
                DataSource.DISK
            } else {
                DataSource.NETWORK
            }
        return decodedFileResult(file, source)
    }

    /**
     * isSampled is true because ChatMediaSniff.decodeSampled is given the same side cap as the
     * HTTP path. A null bitmap becomes an IOException.
     */
    private fun decodedFileResult(
        file: java.io.File,
        source: DataSource,
    ): DrawableResult {
        val bitmap =
            ChatMediaSniff.decodeSampled(file, targetMaxSidePx(options))
                ?: throw IOException("bitmap decode failed")
        return DrawableResult(
            drawable = BitmapDrawable(context.resources, bitmap),
            isSampled = true,
            dataSource = source,
        )
    }

    private fun fetchHttpEnvelope(): FetchResult {
        val maxSidePx = targetMaxSidePx(options)
        // A cache hit returns from fetchHttpEnvelope straight out of the let block, with no
        // request made.
        DveMediaCache.readForDecode(context, image.url)?.let { cached ->
            val bitmap = decodeSampled(cached, maxSidePx)
            return DrawableResult(
                drawable = BitmapDrawable(context.resources, bitmap),
                isSampled = true,
                dataSource = DataSource.DISK,
            )
        }

        // The chat and message hashes are added as an access query. toHttpUrlOrNull yields null
        // for malformed or non-HTTP(S) URLs.
        val httpUrl =
            FlowChatMedia.withAccessQuery(image.url, image.chatHash, image.messageHash).toHttpUrlOrNull()
                ?: throw IOException("bad media url")
        val request =
            Request.Builder()
                .url(httpUrl)
                .get()
                .build()
        // use closes the response even when one of the throws below fires.
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The failing status is handed to FlowChatMediaAccess, which is the same object
                // the checks at the top of fetch consult.
                FlowChatMediaAccess.noteHttpStatus(image.url, response.code)
                throw IOException("media http ${response.code}")
            }
            val body = response.body ?: throw IOException("media empty")
            val contentType = body.contentType()
            val (bytes, mimeType) =
                if (contentType?.toString()?.startsWith("image/", ignoreCase = true) == true) {
                    body.bytes() to (contentType.toString().substringBefore(';').ifBlank { "image/jpeg" })
                } else {
                    FeedDveTransport.decodeBinaryMediaPayload(body.string())
                }
            DveMediaCache.write(context, image.url, bytes, mimeType)
            // The bytes are re-read after writing so that the decode uses whatever form the cache
            // stores, falling back to the downloaded bytes.
            val decodeBytes = DveMediaCache.readForDecode(context, image.url) ?: bytes
            val bitmap = decodeSampled(decodeBytes, maxSidePx)
            return DrawableResult(
                drawable = BitmapDrawable(context.resources, bitmap),
                isSampled = true,
                dataSource = DataSource.NETWORK,
            )
        }
    }

    /**
     * Coil calls create once per request, so each fetcher holds a single image and its options.
     */
    class Factory(
        private val callFactory: Call.Factory,
    ) : Fetcher.Factory<FlowChatDveImage> {
        override fun create(
            data: FlowChatDveImage,
            options: Options,
            imageLoader: ImageLoader,
        ): Fetcher = DveMediaFetcher(callFactory, data, options.context, options)
    }

    companion object {
        private const val DEFAULT_MAX_SIDE_PX = 2048
        private const val ABSOLUTE_MAX_SIDE_PX = 4096

        /**
         * Example: a request of 300x500 px gives 500. An undefined width gives 2048, which legacy
         * runtimes lower to 720. A request of 50x60 px is raised to 128.
         */
        fun targetMaxSidePx(options: Options): Int =
            maxSideFromCoilSize(options.size)
                .coerceIn(
                    128,
                    if (FlowChatLegacyProfile.isLegacyRuntime()) {
                        720
                    } else {
                        ABSOLUTE_MAX_SIDE_PX
                    },
                )

        private fun maxSideFromCoilSize(size: Size): Int {
            val widthPx = (size.width as? Dimension.Pixels)?.px ?: return DEFAULT_MAX_SIDE_PX
            // A non-pixel height falls back to the width alone; the coerceIn in targetMaxSidePx
            // still applies the 128 floor.
            val heightPx = (size.height as? Dimension.Pixels)?.px ?: return widthPx
            return max(widthPx, heightPx).coerceAtLeast(128)
        }

        /**
         * Decodes in two passes: a bounds-only pass to choose the sample size, then the real
         * decode. Formats that need alpha use ARGB_8888; the rest use RGB_565, which takes 2 bytes
         * per pixel instead of 4.
         */
        fun decodeSampled(
            bytes: ByteArray,
            maxSidePx: Int,
        ): Bitmap {
            val bounds =
                BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
            // With inJustDecodeBounds set, no bitmap is returned. Unreadable data leaves
            // non-positive dimensions, which computeInSampleSize turns into 1.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val sampleSize =
                computeInSampleSize(
                    width = bounds.outWidth,
                    height = bounds.outHeight,
                    maxSidePx = maxSidePx,
                )
            val mime = ChatMediaSniff.mimeOf(bytes)
            val options =
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig =
                        if (ChatMediaSniff.needsAlpha(mime)) {
                            Bitmap.Config.ARGB_8888
                        } else {
                            Bitmap.Config.RGB_565
                        }
                }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: throw IOException("bitmap decode failed")
        }

        /**
         * Doubles the power-of-two sample size until both halved sides fit. Example with a
         * 5000x3000 image and a cap of 2048: the size goes to 2, giving 2500x1500, and then to 4,
         * giving 1250x750, so the result is 4.
         */
        private fun computeInSampleSize(
            width: Int,
            height: Int,
            maxSidePx: Int,
        ): Int {
            if (width <= 0 || height <= 0) return 1
            var inSampleSize = 1
            var halfWidth = width
            var halfHeight = height
            while (halfWidth > maxSidePx || halfHeight > maxSidePx) {
                inSampleSize *= 2
                halfWidth /= 2
                halfHeight /= 2
            }
            return inSampleSize.coerceAtLeast(1)
        }
    }
}
