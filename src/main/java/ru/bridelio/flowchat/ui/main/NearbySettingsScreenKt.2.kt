/*
 * Draws one card for a nearby peer. The card has a round badge with a Bluetooth icon, the peer's
 * name, a status subtitle, and a bottom area that depends on connection state. When connected,
 * that area holds a button that calls the supplied open-chat callback; otherwise it shows a muted
 * text line. The caller owns all state: the card only reads the name, optional username and two
 * flags it is given, so any change to them recomposes it.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * One accent colour drives every connected-state cue: the border at 45% alpha, the badge fill at
 * 16%, the icon tint, the connected subtitle colour and the button container. Changing it restyles
 * all of them together.
 */
private val NearbyAccent = Color(0xFF0D9488)

@Composable
private fun NearbyPeerCard(
    name: String,
    username: String?,
    isConnected: Boolean,
    isEncrypted: Boolean,
    onOpenChat: () -> Unit,
) {
    // Modifier order matters here. The first padding comes before background and border, so it
    // acts as an outer margin around the rounded card. The final 14dp padding insets the content
    // inside the border. Swapping them would paint the background into the margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(FlowChatLightColors.surface, RoundedCornerShape(14.dp))
            .border(
                width = 1.dp,
                color = if (isConnected) NearbyAccent.copy(alpha = .45f) else FlowChatLightColors.border.copy(alpha = .55f),
                shape = RoundedCornerShape(14.dp),
            )
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(NearbyAccent.copy(alpha = .16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Bluetooth,
                    contentDescription = null,
                    tint = NearbyAccent,
                    modifier = Modifier.size(18.dp),
                )
            }

            // weight(1f) gives this column all the row width left after the 36dp badge and its
            // 10dp start padding.
            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
            ) {
                Text(
                    text = name,
                    color = FlowChatLightColors.textDark,
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.SemiBold,
                )
                // Username prefix only when known; "encrypted" state only matters once connected
                val subtitle = when {
                    // Branches are checked top to bottom, so the username-and-encrypted case must
                    // stay ahead of the bare encrypted case. For example, connected, encrypted and
                    // username "ann" yield "@ann · " plus the encrypted-connection string. A
                    // disconnected peer ignores both isEncrypted and username and falls through to
                    // the device subtitle.
                    isConnected && isEncrypted && username != null ->
                        "@" + username + " \u00b7 " + stringResource(R.string.nearby_connected_encrypted)
                    isConnected && isEncrypted -> stringResource(R.string.nearby_connected_encrypted)
                    isConnected && username != null ->
                        "@" + username + " \u00b7 " + stringResource(R.string.nearby_connected)
                    isConnected -> stringResource(R.string.nearby_connected)
                    else -> stringResource(R.string.nearby_device_subtitle)
                }
                Text(
                    text = subtitle,
                    color = if (isConnected) NearbyAccent else FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // onOpenChat can only fire from this card while isConnected is true; a disconnected peer
        // gets a plain, non-clickable status text instead.
        if (isConnected) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onOpenChat,
                    colors = ButtonDefaults.buttonColors(containerColor = NearbyAccent),
                ) {
                    Text(text = "Открыть чат", fontFamily = interFontFamily)
                }
            }
        } else {
            Text(
                text = "Автоподключение…",
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
                fontSize = 12.sp,
            )
        }
    }
}
