/*
 * Shows a modal bottom sheet of attachment choices for a chat: media, file, emoji, location and
 * sticker import. ChatAttachChooserSheet builds the sheet and hands each choice to the private
 * AttachRow, which draws one tappable row with a tinted icon and a label. Each row's tap first
 * calls onDismiss and then the caller's action for that choice, so the caller is told to close the
 * sheet before the chosen action starts.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Only onDismiss, onPickMedia and onPickFile are required. The other three actions default to
 * empty lambdas, so when a caller leaves one out its row still shows and a tap on it only
 * dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatAttachChooserSheet(
    onDismiss: () -> Unit,
    onPickMedia: () -> Unit,
    onPickFile: () -> Unit,
    onShareLocation: () -> Unit = {},
    onImportTelegramStickers: () -> Unit = {},
    onPickEmoji: () -> Unit = {},
) {
    // onDismissRequest receives the same onDismiss that the rows call, so closing the sheet from
    // outside and picking a row both reach the caller through one callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = FlowChatTokens.floatingShapeLg,
        containerColor = FlowChatLightColors.surfacePopup,
        tonalElevation = 2.dp,
    ) {
        // The two padding calls stack. The bottom edge gets 8dp from the first call plus 20dp from
        // the second, 28dp in all, while the top keeps 8dp.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            AttachRow(Icons.Outlined.Collections, stringResource(R.string.chats_attach_media)) {
                // Dismissal comes before the action. The same order repeats in all five rows
                // below.
                onDismiss()
                onPickMedia()
            }
            AttachRow(Icons.Outlined.AttachFile, stringResource(R.string.chats_attach_file)) {
                onDismiss()
                onPickFile()
            }
            AttachRow(Icons.Outlined.EmojiEmotions, stringResource(R.string.chats_emoji)) {
                onDismiss()
                onPickEmoji()
            }
            AttachRow(Icons.Outlined.LocationOn, stringResource(R.string.chats_location_send)) {
                onDismiss()
                onShareLocation()
            }
            AttachRow(Icons.Outlined.Link, stringResource(R.string.chats_attach_telegram_stickers)) {
                onDismiss()
                onImportTelegramStickers()
            }
        }
    }
}

@Composable
private fun AttachRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Modifier order matters here. clip comes before clickable, so the press ripple stays inside
    // rowShape. padding comes after clickable, so the padded margin is part of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(FlowChatTokens.rowShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(FlowChatTokens.iconBoxShape)
                .background(FlowChatLightColors.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = FlowChatLightColors.primary,
            )
        }
        Text(
            text = label,
            color = FlowChatLightColors.textDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily,
        )
    }
}
