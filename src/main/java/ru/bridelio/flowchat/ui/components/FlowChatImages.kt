/*
 * Builds one shared Coil image loader around the app's HTTP client, hands it down through
 * composition, and renders images with requests keyed by a stable string. Images composed inside
 * the provider use its caches, its dispatchers and the added fetcher for FlowChatDveImage models.
 * Both renderers first pass string models through FlowChatMedia.coilModel. The general renderer
 * consults FlowChatMediaAccess and shows a muted text placeholder for forbidden keys. The smile
 * renderer skips that check and loads at original size.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.LocalImageLoader
import coil.compose.SubcomposeAsyncImage
import coil.decode.BitmapFactoryDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Size
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FlowChatDveImage
import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.data.FlowChatMediaAccess
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily
import java.io.File

@Composable
fun FlowChatImageLoaderProvider(
    httpClient: OkHttpClient,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The loader is rebuilt only when a different httpClient instance arrives; context is not a
    // key. Hardware bitmaps are off, and cache headers are ignored, so cached entries are reused
    // whatever the server sends.
    val imageLoader = remember(httpClient) {
        ImageLoader.Builder(context)
            .okHttpClient(httpClient)
            .allowHardware(false)
            .fetcherDispatcher(Dispatchers.IO.limitedParallelism(FlowChatLegacyProfile.coilFetchParallelism))
            .decoderDispatcher(Dispatchers.IO.limitedParallelism(FlowChatLegacyProfile.coilDecodeParallelism))
            .memoryCache {
                MemoryCache.Builder(context)
                    .maxSizePercent(FlowChatLegacyProfile.coilMemoryPercent)
                    .build()
            }
            .diskCache {
                // Kept under the app cache directory, so the system may clear it.
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("coil_image_cache"))
                    .maxSizeBytes(FlowChatLegacyProfile.coilDiskBytes)
                    .build()
            }
            .components {
                // Only FlowChatDveImage data goes to this fetcher, sharing the same httpClient;
                // other model types use Coil's built-in fetchers.
                add(DveMediaFetcher.Factory(httpClient), FlowChatDveImage::class.java)
            }
            .crossfade(FlowChatLegacyProfile.coilCrossfadeMs)
            .respectCacheHeaders(false)
            .build()
    }
    CompositionLocalProvider(LocalImageLoader provides imageLoader) {
        content()
    }
}

@Composable
fun FlowChatAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    fadeIn: Boolean = true,
    useSubcompose: Boolean = false,
    requestSizePx: Int = 0,
) {
    val context = LocalContext.current
    // Non-string models, including null, pass through unchanged.
    val resolvedModel = if (model is String) FlowChatMedia.coilModel(model) else model
    // For FlowChatDveImage the url alone is the key, so equal urls share cache entries; other
    // models use toString, and null stays null.
    val modelKey = when (resolvedModel) {
        is FlowChatDveImage -> resolvedModel.url
        else -> resolvedModel?.toString()
    }
    // Collecting the revision as state makes this recompose on each change, so isForbidden is
    // re-evaluated; a negative revision skips the check.
    val mediaRevision by FlowChatMediaAccess.revision.collectAsState()
    if (mediaRevision >= 0 && FlowChatMediaAccess.isForbidden(modelKey.orEmpty())) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.chats_media_unavailable),
                color = FlowChatLightColors.textMuted,
                fontSize = 11.sp,
                fontFamily = interFontFamily,
            )
        }
        // Returning here builds no request, so nothing is fetched for a forbidden key.
        return
    }
    val fadeMs = FlowChatLegacyProfile.coilCrossfadeMs
    // contentScale and useSubcompose are not keys because they apply to the composable, not the
    // request.
    val request = remember(resolvedModel, fadeIn, requestSizePx, fadeMs) {
        ImageRequest.Builder(context)
            .data(resolvedModel)
            .diskCacheKey(modelKey)
            .memoryCacheKey(modelKey)
            .precision(Precision.INEXACT)
            .apply {
                // File models are decoded through BitmapFactory into software ARGB_8888 bitmaps.
                if (resolvedModel is File) {
                    decoderFactory(BitmapFactoryDecoder.Factory())
                    allowHardware(false)
                    bitmapConfig(android.graphics.Bitmap.Config.ARGB_8888)
                }
                // For example, 96 gives a 96x96 target; 0 or less leaves the size to Coil's
                // default resolution.
                if (requestSizePx > 0) {
                    size(requestSizePx, requestSizePx)
                }
                // Both conditions must hold: fadeMs of 0 disables fading even when fadeIn is true.
                if (fadeIn && fadeMs > 0) {
                    crossfade(fadeMs)
                } else {
                    crossfade(false)
                }
            }
            .build()
    }
    if (useSubcompose) {
        // The empty loading slot draws nothing while the image loads.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = modifier,
            loading = {},
            contentScale = contentScale,
        )
    } else {
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}

/** A decorative image by url (no content description). */
@Composable
fun FlowChatAsyncImage(url: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) =
    FlowChatAsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = contentScale)

/**
 * Смайл: исходный размер, [ContentScale.Fit] и [FilterQuality.Low]; без проверки [FlowChatMediaAccess].
 */
@Composable
fun FlowChatSmileImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val resolvedModel = if (model is String) FlowChatMedia.coilModel(model) else model
    // Keys come from toString for every model type, unlike the general renderer, which keys
    // FlowChatDveImage by url.
    val request = remember(resolvedModel) {
        ImageRequest.Builder(context)
            .data(resolvedModel)
            .size(Size.ORIGINAL)
            .diskCacheKey(resolvedModel?.toString())
            .memoryCacheKey(resolvedModel?.toString())
            .crossfade(FlowChatLegacyProfile.coilCrossfadeMs.coerceAtMost(120))
            .build()
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        filterQuality = FilterQuality.Low,
    )
}
