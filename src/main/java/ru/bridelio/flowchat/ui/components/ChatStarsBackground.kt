package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

private const val STAR_COUNT = 90
private const val STAR_SEED = 20_240_601

/**
 * Chat backdrop with a fixed field of small stars behind [content]. With [enabled] false only the
 * content is drawn. Star positions come from a fixed seed, so they stay put across recompositions.
 */
@Composable
fun ChatStarsBackground(
    enabled: Boolean,
    dark: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier) {
        if (enabled) {
            val stars = remember { starField() }
            // White stars on dark themes, the brand violet on light ones.
            val color = if (dark) Color.White else Color(0xFF7C3AED)
            Canvas(Modifier.matchParentSize()) {
                stars.forEach { star ->
                    drawCircle(
                        color = color,
                        radius = star.radius * density,
                        center = Offset(star.x * size.width, star.y * size.height),
                        alpha = star.alpha,
                    )
                }
            }
        }
        content()
    }
}

/** x and y are fractions of the canvas, radius is in dp. */
private fun starField(): List<StarPoint> {
    val random = Random(STAR_SEED)
    return List(STAR_COUNT) {
        StarPoint(
            x = random.nextFloat(),
            y = random.nextFloat(),
            radius = 0.6f + random.nextFloat() * 1.2f,
            alpha = 0.25f + random.nextFloat() * 0.55f,
        )
    }
}
