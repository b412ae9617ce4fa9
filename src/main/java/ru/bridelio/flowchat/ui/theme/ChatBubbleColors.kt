/*
 * Holds the fill brush, text color and border color for the incoming and outgoing chat bubbles.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class ChatBubbleColors(
    val incomingBrush: Brush,
    val incomingText: Color,
    val incomingBorder: Color,
    val outgoingBrush: Brush,
    val outgoingText: Color,
    val outgoingBorder: Color,
)
