/*
 * Produces a circular avatar crop of a bitmap as JPEG bytes. Zoom and pan are given in units of a
 * 320-unit viewport and rescaled to a 512-pixel output. The source is scaled to cover the viewport
 * and then masked to a circle on an offscreen layer.
 */
package ru.bridelio.flowchat.ui.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import kotlin.math.max

internal object AvatarCropMath {
    fun exportJpeg(source: Bitmap, zoom: Float, panX: Float, panY: Float): ByteArray {
        val viewport = 320f
        val outputSize = 512
        // Cover scale: a 640x320 source gives max(0.5, 1) = 1, so the height fills the viewport
        // and the width overflows; zoom multiplies this.
        val scale = max(viewport / source.width, viewport / source.height) * zoom
        // Pan is scaled by 512/320 = 1.6, so panX 10 moves the center 16 pixels.
        val centerX = outputSize / 2f + panX * (outputSize / viewport)
        val centerY = outputSize / 2f + panY * (outputSize / viewport)
        val result = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // The separate layer makes SRC_IN compose only against the circle drawn next.
        val saveCount = canvas.saveLayer(0f, 0f, outputSize.toFloat(), outputSize.toFloat(), null)
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(outputSize / 2f, outputSize / 2f, outputSize / 2f, paint)
        // SRC_IN keeps bitmap pixels only where the circle was drawn.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        val drawWidth = source.width * scale * (outputSize / viewport)
        val drawHeight = source.height * scale * (outputSize / viewport)
        canvas.drawBitmap(
            source,
            null,
            RectF(
                centerX - drawWidth / 2f,
                centerY - drawHeight / 2f,
                centerX + drawWidth / 2f,
                centerY + drawHeight / 2f,
            ),
            paint,
        )

        paint.xfermode = null
        // Restoring the layer composites the masked image into result before encoding.
        canvas.restoreToCount(saveCount)
        return ByteArrayOutputStream().use { stream ->
            result.compress(Bitmap.CompressFormat.JPEG, 92, stream)
            stream.toByteArray()
        }
    }
}
