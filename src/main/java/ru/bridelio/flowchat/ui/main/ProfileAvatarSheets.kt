/*
 * Holds two bottom sheets for the profile photo: a menu whose change and remove rows dismiss and
 * then call back, and a crop sheet. The crop sheet decodes the picked URI off the main thread with
 * decodeAvatarSource and keeps zoom and pan as state, pan in dp. Every gesture goes through
 * clampAvatarPan, so the photo never leaves part of the circle empty. On save the same zoom and
 * pan go to AvatarCropMath on a background dispatcher, and the bytes it returns go to onCropped.
 * The caller's upload flag keeps save disabled while it sends those bytes.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.exifinterface.media.ExifInterface
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileAvatarMenuSheet(
    onDismiss: () -> Unit,
    onChange: () -> Unit,
    onRemove: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = FlowChatLightColors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.profile_avatar_change),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // onDismiss is called before onChange, in that order, and the remove row
                        // below follows the same order with onRemove.
                        onDismiss()
                        onChange()
                    }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
            )
            HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.65f))
            Text(
                text = stringResource(R.string.profile_avatar_remove),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onDismiss()
                        onRemove()
                    }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                color = FlowChatLightColors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
            )
        }
    }
}

/**
 * Round crop of a picked photo before upload. The photo covers a 320 dp circle and is moved and
 * pinch-zoomed inside it; "save" renders the circle through AvatarCropMath (pan in the same 320
 * viewport units) and hands the JPEG to onCropped. While upload is true the save button waits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileAvatarCropSheet(
    sourceUri: Uri,
    upload: Boolean,
    onDismiss: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on sourceUri, so picking a different photo resets bitmap, failed, zoom and pan;
    // exporting is not keyed and carries over.
    var bitmap by remember(sourceUri) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(sourceUri) { mutableStateOf(false) }
    var zoom by remember(sourceUri) { mutableFloatStateOf(1f) }
    var pan by remember(sourceUri) { mutableStateOf(Offset.Zero) }
    var exporting by remember { mutableStateOf(false) }

    LaunchedEffect(sourceUri) {
        // Decoding runs on the IO dispatcher, and runCatching turns any thrown error into null, so
        // a bad file ends in the failed state instead of crashing.
        val decoded = withContext(Dispatchers.IO) { runCatching { decodeAvatarSource(context, sourceUri) }.getOrNull() }
        // Exactly one of the two flags is set per URI; while neither is set the sheet shows a
        // spinner.
        if (decoded == null) failed = true else bitmap = decoded
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = FlowChatLightColors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.profile_avatar_crop_title),
                color = FlowChatLightColors.textDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            Text(
                text = stringResource(R.string.profile_avatar_crop_hint),
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
            )
            Box(
                modifier = Modifier
                    .size(AVATAR_CROP_VIEWPORT_DP.dp)
                    .clip(CircleShape)
                    .background(FlowChatLightColors.hoverBg),
                contentAlignment = Alignment.Center,
            ) {
                val source = bitmap
                // The order matters: a decoded bitmap wins, then the failure text, and only
                // otherwise the loading spinner.
                when {
                    source != null -> {
                        val density = LocalDensity.current.density
                        Image(
                            bitmap = source.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(source) {
                                    detectTransformGestures { _, panPx, gestureZoom, _ ->
                                        zoom = (zoom * gestureZoom).coerceIn(1f, AVATAR_CROP_MAX_ZOOM)
                                        // Gesture pan arrives in pixels and is divided by density
                                        // to keep pan in dp: at density 3, a 30 px drag adds 10
                                        // dp. Clamping uses the zoom just updated, so zooming out
                                        // also pulls the pan back inside the new limits.
                                        pan = clampAvatarPan(source, zoom, pan + panPx / density)
                                    }
                                }
                                .graphicsLayer {
                                    // Scaling is about the centre, then the centre moves by pan
                                    // (dp), as AvatarCropMath draws it.
                                    scaleX = zoom
                                    scaleY = zoom
                                    // Pan is stored in dp, so it is multiplied by density again
                                    // here to get the pixel translation graphicsLayer expects.
                                    translationX = pan.x * density
                                    translationY = pan.y * density
                                },
                        )
                    }
                    failed -> Text(
                        text = stringResource(R.string.chats_media_unavailable),
                        color = FlowChatLightColors.textMuted,
                        fontFamily = interFontFamily,
                    )
                    else -> CircularProgressIndicator(color = FlowChatLightColors.primary)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.profile_avatar_crop_cancel), fontFamily = interFontFamily)
                }
                TextButton(
                    enabled = bitmap != null && !upload && !exporting,
                    onClick = {
                        val source = bitmap ?: return@TextButton
                        exporting = true
                        scope.launch {
                            // Rendering runs on the Default dispatcher to keep the main thread
                            // free; zoom and pan are read when this block runs.
                            val bytes = withContext(Dispatchers.Default) {
                                AvatarCropMath.exportJpeg(source, zoom, pan.x, pan.y)
                            }
                            // Cleared before onCropped is called; if the sheet leaves composition
                            // first, the remembered scope is cancelled and neither line runs.
                            exporting = false
                            onCropped(bytes)
                        }
                    },
                ) {
                    // Shows a small spinner in place of the label for both the caller's upload and
                    // the local export.
                    if (upload || exporting) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.profile_avatar_crop_save), fontFamily = interFontFamily)
                    }
                }
            }
        }
    }
}

/**
 * The viewport size in dp also serves as the unit for pan, so the clamp, the graphicsLayer offset
 * and AvatarCropMath all measure in the same units.
 */
private const val AVATAR_CROP_VIEWPORT_DP = 320f
/**
 * Upper bound for zoom over the cover fit; the lower bound of 1 keeps the photo at least as large
 * as the circle.
 */
private const val AVATAR_CROP_MAX_ZOOM = 4f

/**
 * Keeps the circle covered: the photo, cover-fitted to the viewport and zoomed, may move at most
 * half of what it overhangs on each axis.
 */
private fun clampAvatarPan(source: Bitmap, zoom: Float, pan: Offset): Offset {
    // Cover scale times zoom: for a 1600x1200 photo at zoom 1, cover is max(0.2, 0.267) = 0.267,
    // giving 427x320 dp, so maxX is 53 and maxY is 0; at zoom 2 it becomes 853x640 with maxX 267
    // and maxY 160.
    val cover = max(AVATAR_CROP_VIEWPORT_DP / source.width, AVATAR_CROP_VIEWPORT_DP / source.height) * zoom
    val maxX = ((source.width * cover - AVATAR_CROP_VIEWPORT_DP) / 2f).coerceAtLeast(0f)
    val maxY = ((source.height * cover - AVATAR_CROP_VIEWPORT_DP) / 2f).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/**
 * Decodes the picked image, halving the sample size while the shorter side stays at least 1024 px
 * (the crop renders 512 px), and turns it upright from its EXIF orientation.
 */
private fun decodeAvatarSource(context: Context, uri: Uri): Bitmap? {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // First pass reads only the image size; with inJustDecodeBounds no pixels are allocated.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val shorter = min(bounds.outWidth, bounds.outHeight)
    // Stops when no usable size was read, for instance when the stream could not be opened or the
    // data is not an image.
    if (shorter <= 0) return null
    var sample = 1
    // Integer division decides the sample size: shorter side 4000 gives 2000 at sample 2 and then
    // 1000, which is below 1024, so sample stays 2; for 1500, 1500/2 = 750 fails at once and
    // sample stays 1.
    while (shorter / (sample * 2) >= 1024) sample *= 2
    // The stream is opened again because the bounds pass consumed the first one; a null stream or
    // a failed decode returns null.
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    // A third stream is opened just for the EXIF orientation; if it cannot be opened, rotation
    // defaults to 0 and the bitmap is used as decoded.
    val rotation = resolver.openInputStream(uri)?.use {
        when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    } ?: 0f
    if (rotation == 0f) return decoded
    val matrix = Matrix().apply { postRotate(rotation) }
    // Builds a rotated copy with filtering on; for 90 or 270 degrees, width and height swap in the
    // result.
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}
