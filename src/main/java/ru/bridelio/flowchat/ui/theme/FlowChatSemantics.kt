/*
 * Status colors kept outside the palettes, so forMode never switches them. Callers choose each
 * Dark variant themselves.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

object FlowChatSemantics {
    val success = Color(0xFF10B981)
    val successDark = Color(0xFF34D399)

    val error = Color(0xFFEF4444)
    val errorDark = Color(0xFFF87171)

    val warning = Color(0xFFF59E0B)
    val warningDark = Color(0xFFFBBF24)

    val online = Color(0xFF22C55E)
}
