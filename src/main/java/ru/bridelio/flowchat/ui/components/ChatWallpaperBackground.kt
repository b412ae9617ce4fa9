/*
 * Draws the backdrop behind a chat thread from a wallpaper URL, using one of three modes: a tinted
 * pattern over a radial gradient, a repeated tile, or a single cropped or stretched image. The
 * pattern and tile paths load the image through the Coil loader on the IO dispatcher. They then
 * scale, tint and cyclically shift it into a repeating shader brush or cover bitmap, which is
 * stored in remembered state so the composable redraws once loading finishes. A seed taken from
 * the chat hash, or from the URL when there is none, shifts the pattern and tile phase. Load
 * failures return null instead of throwing, so the gradient or solid fallback color stays visible.
 */
package ru.bridelio.flowchat.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.LocalImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatWallpapers
import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.bridelio.flowchat.data.FlowChatMedia

/** Chat thread backdrop drawn from the chat's wallpaper URL (pattern, tiled or full image). */
@Composable
fun ChatWallpaperBackground(
    wallpaperUrl: String,
    chatHash: String?,
    modifier: Modifier = Modifier,
) {
    val url = wallpaperUrl.trim()
    // A blank URL or the "flowchat-builtin" value draws nothing at all, not even a fallback color.
    if (url.isEmpty() || url == "flowchat-builtin") return
    when {
        // Pattern mode is tested first, so a URL that matches both pattern and tile mode takes the
        // pattern path.
        ChatWallpapers.isPatternMode(url) -> PatternChatWallpaper(url, chatHash, modifier.fillMaxSize())
        ChatWallpapers.isTileMode(url) -> TiledChatWallpaper(url, chatHash, modifier.fillMaxSize())
        else -> {
            // Stretch mode fills the bounds and ignores the image's aspect ratio; any other URL is
            // cropped to cover the area.
            val scale = if (ChatWallpapers.isStretchMode(url)) ContentScale.FillBounds else ContentScale.Crop
            // The URL-derived fallback color sits under the image and shows while the image loads
            // or if it fails.
            Box(modifier.fillMaxSize().background(wallpaperFallbackColor(url))) {
                FlowChatAsyncImage(
                    model = FlowChatMedia.coilModel(url, chatHash ?: ""),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = scale,
                    requestSizePx = FlowChatLegacyProfile.wallpaperDecodeSidePx,
                )
            }
        }
    }
}

@Composable
private fun PatternChatWallpaper(
    wallpaperUrl: String,
    chatHash: String?,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val imageLoader = LocalImageLoader.current
    // The style starts from whatever ChatWallpapers returns now and is replaced by the first
    // effect after the catalog load.
    val style = remember(wallpaperUrl) { mutableStateOf(ChatWallpapers.patternStyle(wallpaperUrl)) }
    val bg = Color(style.value.bg)
    val mid = Color(style.value.mid)
    val tint = style.value.tint.toInt()
    val patternCover = remember(wallpaperUrl) { mutableStateOf<ImageBitmap?>(null) }
    val patternBrush = remember(wallpaperUrl, chatHash) { mutableStateOf<ShaderBrush?>(null) }
    // maskSizePx is read as dp, converted to pixels and clamped to 280..720; for example, 200 at
    // density 2 gives 400 px.
    val maxTile = with(density) { style.value.maskSizePx.dp.roundToPx() }.coerceIn(280, 720)
    LaunchedEffect(wallpaperUrl) {
        // runCatching swallows any load failure, so the style read at first composition stays in
        // use.
        runCatching {
            ChatWallpapers.load(OkHttpClient())
            // Writing the style changes the keys of the next effect when patternUrl, cover or tint
            // differ, which restarts the image load.
            style.value = ChatWallpapers.patternStyle(wallpaperUrl)
        }
    }
    // Any key change cancels the running attempt loop and starts a new one.
    LaunchedEffect(style.value.patternUrl, style.value.cover, maxTile, chatHash, tint, wallpaperUrl) {
        // Up to three attempts are made, with waits of 350, 700 and 1050 ms after each failure,
        // the last wait included; after that both states keep their previous values.
        repeat(3) { attempt ->
            if (style.value.cover) {
                val cover = withContext(Dispatchers.IO) {
                    loadTintedCoverBitmap(ctx, imageLoader, style.value.patternUrl, chatHash, tint)
                }
                if (cover != null) {
                    patternCover.value = cover
                    // Only one of cover and brush is set at a time, so a result left by an earlier
                    // style cannot show as well.
                    patternBrush.value = null
                    return@LaunchedEffect
                }
            } else {
                val brush = withContext(Dispatchers.IO) {
                    loadTintedPatternBrush(
                        ctx,
                        imageLoader,
                        style.value.patternUrl,
                        chatHash,
                        maxTile,
                        tint,
                        chatPatternPhaseSeed(wallpaperUrl, chatHash),
                    )
                }
                if (brush != null) {
                    patternBrush.value = brush
                    patternCover.value = null
                    return@LaunchedEffect
                }
            }
            delay(350L * (attempt + 1))
        }
    }
    // The constraints give the pixel size for the gradient; at 1080x2400 the center is (540, 1008)
    // and the radius is 2208.
    BoxWithConstraints(modifier = modifier) {
        val gradient = Brush.radialGradient(
            colors = listOf(mid, bg, Color(0xFF050308)),
            center = Offset(constraints.maxWidth * 0.5f, constraints.maxHeight * 0.42f),
            radius = maxOf(constraints.maxWidth, constraints.maxHeight) * 0.92f,
        )
        Box(Modifier.fillMaxSize().background(gradient)) {
            // The cover bitmap is preferred over the brush, and whichever is drawn is faded to 22%
            // alpha over the gradient.
            patternCover.value?.let { cover ->
                Image(
                    bitmap = cover,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = 0.22f },
                    contentScale = ContentScale.Crop,
                )
            } ?: patternBrush.value?.let { pattern ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = 0.22f }
                        .background(pattern),
                )
            }
        }
    }
}

@Composable
private fun TiledChatWallpaper(
    wallpaperUrl: String,
    chatHash: String?,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val imageLoader = LocalImageLoader.current
    // The brush resets when the chat changes because the tile layout depends on the chat hash,
    // while the fallback color depends only on the URL.
    val tiled = remember(wallpaperUrl, chatHash) { mutableStateOf<ShaderBrush?>(null) }
    val fallback = remember(wallpaperUrl) { mutableStateOf(Color(0xFF121221)) }
    // 280 dp is clamped to 180..480 px, so at density 3 (840 px) the base tile is 480.
    val baseTilePx = with(density) { 280.dp.roundToPx() }.coerceIn(180, 480)
    LaunchedEffect(wallpaperUrl, baseTilePx, chatHash) {
        repeat(3) { attempt ->
            val painted = withContext(Dispatchers.IO) {
                loadTiledBrush(ctx, imageLoader, wallpaperUrl, chatHash, baseTilePx)
            }
            if (painted != null) {
                tiled.value = painted.brush
                fallback.value = painted.fallback
                return@LaunchedEffect
            }
            delay(350L * (attempt + 1))
        }
        // Once all attempts fail, the generic default color is replaced by the URL-derived color.
        if (tiled.value == null) {
            fallback.value = wallpaperFallbackColor(wallpaperUrl)
        }
    }
    Box(
        modifier = if (tiled.value != null) {
            modifier.background(tiled.value!!)
        } else {
            modifier.background(fallback.value)
        },
    )
}

/**
 * Matching is a case-insensitive substring test, and the first branch that matches wins, so a URL
 * containing both "font-1" and "rose" gets the first color.
 */
private fun wallpaperFallbackColor(url: String): Color {
    val lower = url.lowercase()
    return when {
        lower.contains("font-1") || lower.contains("violet") -> Color(0xFF0C0714)
        lower.contains("font-2") || lower.contains("slate") -> Color(0xFF070B12)
        lower.contains("font-3") || lower.contains("ember") -> Color(0xFF140808)
        lower.contains("font-4") || lower.contains("aqua") || lower.contains("teal") -> Color(0xFF041014)
        lower.contains("font-5") || lower.contains("rose") -> Color(0xFF12060C)
        else -> Color(0xFF121221)
    }
}

/** Cyclically shifts [src] by ([dx], [dy]) so that tiling starts at a different phase. */
private fun rollBitmap(
    src: Bitmap,
    dx: Int,
    dy: Int,
): Bitmap {
    // Clamping to 1 keeps the modulo below from dividing by zero.
    val w = src.width.coerceAtLeast(1)
    val h = src.height.coerceAtLeast(1)
    // The double modulo brings negative or oversized shifts into [0, w); for example, dx = -30
    // with w = 100 gives 70.
    val ox = ((dx % w) + w) % w
    val oy = ((dy % h) + h) % h
    // With no shift, the source instance itself is returned and no copy is made.
    if (ox == 0 && oy == 0) return src
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(out)
    // Drawing up to four offset copies wraps the part cut off on the left or top around to the
    // right or bottom; with ox = 70 and w = 100, the first copy fills x 0..30 and the second fills
    // 30..100.
    val x = -ox.toFloat()
    val y = -oy.toFloat()
    canvas.drawBitmap(src, x, y, null)
    if (ox != 0) canvas.drawBitmap(src, x + w, y, null)
    if (oy != 0) canvas.drawBitmap(src, x, y + h, null)
    if (ox != 0 && oy != 0) canvas.drawBitmap(src, x + w, y + h, null)
    return out
}

private suspend fun loadTintedCoverBitmap(
    context: Context,
    imageLoader: ImageLoader,
    patternUrl: String,
    chatHash: String?,
    tintArgb: Int,
): ImageBitmap? =
    try {
        // Software decoding, ARGB_8888 and the original size make the result drawable with a
        // software Canvas at full resolution.
        val request = ImageRequest.Builder(context)
            .data(FlowChatMedia.coilModel(patternUrl, chatHash ?: ""))
            .allowHardware(false)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .size(Size.ORIGINAL)
            .build()
        val result = imageLoader.execute(request)
        if (result !is SuccessResult) return null
        // Only BitmapDrawable results are used; any other drawable type yields null, so the caller
        // retries.
        val source = (result.drawable as? BitmapDrawable)?.bitmap
        if (source == null) {
            null
        } else {
            val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // SRC_IN keeps the source alpha and replaces every color with the tint, so the
            // pattern's shape is painted in one color.
            paint.colorFilter = PorterDuffColorFilter(tintArgb, PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(source, 0f, 0f, paint)
            out.asImageBitmap()
        }
    } catch (e: Throwable) {
        null
    }

private suspend fun loadTintedPatternBrush(
    context: Context,
    imageLoader: ImageLoader,
    patternUrl: String,
    chatHash: String?,
    tilePx: Int,
    tintArgb: Int,
    phaseSeed: Int,
): ShaderBrush? =
    try {
        val request = ImageRequest.Builder(context)
            .data(FlowChatMedia.coilModel(patternUrl, chatHash ?: ""))
            .allowHardware(false)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .size(Size.ORIGINAL)
            .build()
        val result = imageLoader.execute(request)
        if (result !is SuccessResult) return null
        val source = (result.drawable as? BitmapDrawable)?.bitmap
        if (source == null) {
            null
        } else {
            val srcW = source.width.coerceAtLeast(1)
            val srcH = source.height.coerceAtLeast(1)
            val tileW = tilePx.coerceAtLeast(1)
            // The tile height keeps the source aspect; for a 1024x682 source and a 400 px tile it
            // is 266.
            val tileH = (tileW.toFloat() * srcH / srcW).toInt().coerceAtLeast(1)
            var scaled = source
            if (srcW != tileW || srcH != tileH) {
                // Filter only when shrinking; upscaling keeps hard pixel edges.
                scaled = Bitmap.createScaledBitmap(source, tileW, tileH, srcW >= tileW)
            }
            // The tinted tile is drawn at 0,0 at exactly tile size, so the scaled bitmap fills it
            // fully.
            val tinted = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(tinted)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.colorFilter = PorterDuffColorFilter(tintArgb, PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(scaled, 0f, 0f, paint)
            val rolled = rollBitmap(
                tinted,
                ((phaseSeed ushr 3) % tileW).coerceAtLeast(0),
                ((phaseSeed ushr 13) % tileH).coerceAtLeast(0),
            )
            // The shifted tile repeats on both axes, so the shift only moves where the pattern
            // starts.
            ShaderBrush(ImageShader(rolled.asImageBitmap(), TileMode.Repeated, TileMode.Repeated))
        }
    } catch (e: Throwable) {
        null
    }

/** Phase seed of the pattern, from the chat hash (or the URL when there is none), so each chat shifts it. */
private fun chatPatternPhaseSeed(wallpaperUrl: String, chatHash: String?): Int =
    (chatHash?.trim().orEmpty().ifEmpty { wallpaperUrl }).hashCode()

/** Per-chat tile width and phase offsets, seeded by the chat hash (or the URL when there is none). */
private fun tileLayout(
    chatHash: String?,
    url: String,
    baseTilePx: Int,
): Triple<Int, Int, Int> {
    val seed = (chatHash?.trim().orEmpty().ifEmpty { url }).hashCode()
    // The width is the base minus 30 plus 0..109 from the seed, clamped to 200..420; for example,
    // base 480 with a remainder of 50 gives 500, which is clamped to 420.
    val tile = (baseTilePx - 30 + (seed ushr 1) % 110).coerceIn(200, 420)
    // This height only bounds dy here; 420 gives 279, and the result is never below 120.
    val tileH = (tile * 682f / 1024f).toInt().coerceAtLeast(120)
    val dx = ((seed ushr 4) % tile).coerceAtLeast(0)
    val dy = ((seed ushr 14) % tileH).coerceAtLeast(0)
    return Triple(tile, dx, dy)
}

private suspend fun loadTiledBrush(
    context: Context,
    imageLoader: ImageLoader,
    url: String,
    chatHash: String?,
    baseTilePx: Int,
): TiledWallpaperPaint? =
    try {
        val request = ImageRequest.Builder(context)
            .data(FlowChatMedia.coilModel(url, chatHash ?: ""))
            .allowHardware(false)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .size(Size.ORIGINAL)
            .build()
        val result = imageLoader.execute(request)
        if (result !is SuccessResult) return null
        val source = (result.drawable as? BitmapDrawable)?.bitmap
        if (source == null) {
            null
        } else {
            val srcW = source.width.coerceAtLeast(1)
            val srcH = source.height.coerceAtLeast(1)
            val (tileW, dx, dy) = tileLayout(chatHash, url, baseTilePx)
            // The tile height is recomputed from the source's own aspect ratio, and rollBitmap
            // wraps dy into that height, so an offset from the layout's height is still valid.
            val tileH = (tileW.toFloat() * srcH / srcW).toInt().coerceAtLeast(1)
            var bitmap = source
            if (srcW != tileW || srcH != tileH) {
                // Unlike the pattern path, scaling here always uses filtering, whether shrinking
                // or enlarging.
                bitmap = Bitmap.createScaledBitmap(source, tileW, tileH, true)
            }
            val brush = ShaderBrush(
                ImageShader(rollBitmap(bitmap, dx, dy).asImageBitmap(), TileMode.Repeated, TileMode.Repeated),
            )
            // The URL-based fallback color is returned with the brush, so the composable's
            // fallback state stays consistent with the URL.
            TiledWallpaperPaint(brush, wallpaperFallbackColor(url))
        }
    } catch (e: Throwable) {
        null
    }
