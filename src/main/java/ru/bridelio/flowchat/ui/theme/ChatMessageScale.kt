/*
 * Scales chat message font sizes by the factor in LocalChatMessageScale, which is 1 unless a
 * provider sets it. The Int and extension helpers both reduce to the Float version, so base 14 at
 * scale 1.25 gives 17.5.sp.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Множитель к базовому размеру шрифта в сообщениях. */
val LocalChatMessageScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

@Composable
fun scaledMessageSp(base: Float): TextUnit =
    (base * LocalChatMessageScale.current).sp

@Composable
fun scaledMessageSp(base: Int): TextUnit = scaledMessageSp(base.toFloat())

/**
 * The JvmName is needed because this extension and the top-level Float overload would otherwise
 * compile to the same JVM signature.
 */
@Composable
@JvmName("scaledMessageSpOf")
fun Float.scaledMessageSp(): TextUnit = scaledMessageSp(this)
