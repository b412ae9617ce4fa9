/*
 * Draws a small rounded pill holding the letter X, white on the primary colour, sized by fontSize.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** The "X" badge shown after a profile name; its letter is [fontSize] high. */
@Composable
fun FlowChatXBadge(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
) {
    // The first padding sits outside the background as a 5dp gap from whatever precedes the badge.
    // The second padding, inside the background, widens the pill by 5dp on each side.
    Text(
        text = "X",
        modifier = modifier
            .padding(start = 5.dp)
            .background(FlowChatLightColors.primary, RoundedCornerShape(6.dp))
            .padding(horizontal = 5.dp),
        color = FlowChatLightColors.surface,
        fontFamily = interFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = fontSize,
    )
}
