/*
 * Supplies the active palette to composables; without a provider, reads get the light palette.
 */
@file:JvmName("FlowChatPaletteKt")

package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalFlowChatPalette = staticCompositionLocalOf { FlowChatPalettes.light }
