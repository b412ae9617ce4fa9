/*
 * Every piece here is stateless: it draws from its arguments and reports taps through callbacks,
 * and the caller owns and changes the state. Lists of chips scroll sideways instead of wrapping,
 * and single texts are cut to their line limit with an ellipsis. The self-destruct menu closes
 * itself before running a choice. The header menu passes its callbacks straight to the items, so
 * closing it after a choice is up to those callbacks.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatDownloadProgress
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatSearchUserUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily
import ru.bridelio.flowchat.ui.theme.flowChatFloatingSurface

// Pieces of the chat room's dock and header that ChatRoomBoxContent stacks: banners above the
// input row, the attachments bar, mention chips, the download bar and the small menus.

/** One banner above the input row (reply, editing, forward): title, one-line preview, close. */
@Composable
internal fun ChatComposerBanner(title: String, text: String, onClose: () -> Unit, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when onClick is given, so a banner without it has no
    // ripple and takes no taps. Because clickable comes before padding, the padded edges are
    // clickable as well.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 14.dp, top = 6.dp, end = 4.dp)
    ) {
        // The weighted column takes all width the close button leaves, so the button always keeps
        // its 36.dp and long titles or previews are cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = FlowChatLightColors.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = text,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The button handles its own tap, so pressing it calls onClose and not the banner's
        // onClick.
        IconButton(onClick = onClose, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Outlined.Close, contentDescription = null)
        }
    }
}

/** Pending photos and files as removable chips; removing goes back through the callbacks. */
@Composable
internal fun ChatPendingAttachmentsBar(
    photoUris: List<Uri>,
    fileUris: List<Uri>,
    onRemovePhoto: (Uri) -> Unit,
    onRemoveFile: (Uri) -> Unit,
) {
    // horizontalScroll comes before padding, so the side padding scrolls with the chips rather
    // than staying fixed at the edges.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 10.dp, top = 8.dp, end = 10.dp)
    ) {
        // The whole chip is the remove target, not only the close icon. Photos are listed before
        // files. The label falls back to the full URI string when the URI has no last path
        // segment.
        photoUris.forEach { uri ->
            InputChip(
                selected = false,
                onClick = { onRemovePhoto(uri) },
                label = { Text(uri.lastPathSegment ?: uri.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = { Text(stringResource(R.string.chats_attach_photo), fontSize = 11.sp) },
                trailingIcon = { Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(16.dp)) }
            )
        }
        // Same chip as for photos, but marked as a file and removed through onRemoveFile.
        fileUris.forEach { uri ->
            InputChip(
                selected = false,
                onClick = { onRemoveFile(uri) },
                label = { Text(uri.lastPathSegment ?: uri.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = { Text(stringResource(R.string.chats_attach_file), fontSize = 11.sp) },
                trailingIcon = { Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(16.dp)) }
            )
        }
    }
}

/** Mention chips above the dock; a tap hands the username to onApply. */
@Composable
internal fun ChatMentionSuggestionsRow(suggestions: List<ChatSearchUserUi>, onApply: (String) -> Unit) {
    // Modifier order matters. The bottom padding sits outside the floating surface as a gap to the
    // dock, the surface wraps the scroll area, and the last padding lies inside the scrolled
    // content.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .flowChatFloatingSurface(true)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        // The display name is shown only when it is not blank. Example: name "Team", username
        // "team" gives "Team @team", and a blank name gives "@team". In both cases onApply gets
        // the bare username without "@".
        suggestions.forEach { user ->
            AssistChip(
                onClick = { onApply(user.username) },
                label = {
                    Text(
                        text = if (user.name.isNotBlank()) "${user.name} @${user.username}" else "@${user.username}",
                        fontFamily = interFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
    }
}

/** Download progress above the dock: label and a determinate bar. */
@Composable
internal fun ChatDownloadProgressBar(progress: ChatDownloadProgress) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .flowChatFloatingSurface(true)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // A blank label, whether empty or only spaces, is replaced by the localized downloading
        // text.
        Text(
            text = progress.label.ifBlank { stringResource(R.string.chats_downloading) },
            color = FlowChatLightColors.textDark,
            fontSize = 12.sp,
            fontFamily = interFontFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The fraction is clamped before drawing. Example: 1.3f shows a full bar and -0.2f an
        // empty one. The lambda form reads the value when the bar is drawn.
        LinearProgressIndicator(
            progress = { progress.fraction.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = FlowChatLightColors.primary
        )
    }
}

/** Lists the messages waiting to be forwarded, with the show-sender switch. */
@Composable
internal fun ChatForwardPreviewDialog(
    messages: List<ChatMessageUi>,
    showAttribution: Boolean,
    onSetShowAttribution: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button, like a tap outside, just calls onDismiss. Forwarding is not confirmed here,
    // and the attribution switch takes effect at once through its own callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
        },
        title = { Text(stringResource(R.string.chats_forward_pending_count, messages.size)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most five previews are shown while the title reports the full count. Each
                // line prefers the content text and falls back to msg.text when that is blank.
                messages.take(5).forEach { msg ->
                    Text(
                        text = "${msg.senderName}: ${msg.content.text.ifBlank { msg.text }}",
                        fontFamily = interFontFamily,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The weighted label pushes the switch to the right edge of the dialog.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.message_forward_show_sender), modifier = Modifier.weight(1f))
                    Switch(checked = showAttribution, onCheckedChange = onSetShowAttribution)
                }
            }
        }
    )
}

/**
 * Self-destruct choices: off, a TTL of a minute, an hour or a day, or view-once. onSelect gets
 * (viewOnce, ttlSeconds), the TTL null when off or view-once. With [onSchedule], the menu also
 * offers the scheduled send.
 */
@Composable
internal fun ChatSelfDestructMenu(expanded: Boolean, onDismiss: () -> Unit, onSelect: (Boolean, Int?) -> Unit, onSchedule: (() -> Unit)? = null) {
    // Every item closes the menu through onDismiss before running its choice, so the owner's
    // expanded flag is already cleared when the action runs.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, shape = RoundedCornerShape(16.dp)) {
        // The scheduled-send item appears only when a schedule callback is given, above all
        // self-destruct choices, and its label is a fixed string rather than a string resource.
        if (onSchedule != null) {
            DropdownMenuItem(text = { Text("Отложенная отправка") }, onClick = {
                onDismiss()
                onSchedule()
            })
        }
        // Off sends (false, null): no view-once and no TTL.
        DropdownMenuItem(text = { Text(stringResource(R.string.chats_self_destruct_off)) }, onClick = {
            onDismiss()
            onSelect(false, null)
        })
        // Each label resource is paired with its TTL in seconds: 60, 3600 and 86400. Choosing one
        // sends (false, seconds), for example (false, 3600) for the hour.
        listOf(
            R.string.chats_self_destruct_ttl_1m to 60,
            R.string.chats_self_destruct_ttl_1h to 3600,
            R.string.chats_self_destruct_ttl_1d to 86400,
        ).forEach { (label, seconds) ->
            DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                onDismiss()
                onSelect(false, seconds)
            })
        }
        // View-once sends (true, null). It has the same null TTL as off, so only the boolean tells
        // the two apart.
        DropdownMenuItem(text = { Text(stringResource(R.string.chats_self_destruct_view_once)) }, onClick = {
            onDismiss()
            onSelect(true, null)
        })
    }
}

/**
 * The room header's overflow menu. Block, contact and rename items follow the permissions; calls
 * and self-destruct appear only for a direct chat.
 */
@Composable
internal fun ChatRoomHeaderMenu(
    expanded: Boolean,
    canBlock: Boolean,
    blocked: Boolean,
    canManageContact: Boolean,
    isContact: Boolean,
    directChat: Boolean,
    onDismiss: () -> Unit,
    onDeleteChat: () -> Unit,
    onSetBlocked: (Boolean) -> Unit,
    onToggleContact: () -> Unit,
    onRenameContact: () -> Unit,
    onSelfDestruct: () -> Unit,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
) {
    // Unlike the self-destruct menu, the items pass their callbacks straight through and never
    // call onDismiss, so closing the menu after a choice is left to those callbacks.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, shape = RoundedCornerShape(16.dp)) {
        // Calls and self-destruct are also hidden while the peer is blocked, not only in
        // non-direct chats.
        if (directChat && !blocked) {
            DropdownMenuItem(text = { Text(stringResource(R.string.calls_audio)) }, onClick = onAudioCall)
            DropdownMenuItem(text = { Text(stringResource(R.string.calls_video)) }, onClick = onVideoCall)
            DropdownMenuItem(text = { Text(stringResource(R.string.chats_self_destruct)) }, onClick = onSelfDestruct)
        }
        // Rename is offered only when the contact can be managed and the peer is already a
        // contact.
        if (canManageContact) {
            DropdownMenuItem(
                text = { Text(stringResource(if (isContact) R.string.chats_contact_remove else R.string.chats_contact_add)) },
                onClick = onToggleContact
            )
            if (isContact) {
                DropdownMenuItem(text = { Text(stringResource(R.string.chats_contact_rename)) }, onClick = onRenameContact)
            }
        }
        // The toggle passes the new wanted state, not the current one. Example: blocked = true
        // gives onSetBlocked(false).
        if (canBlock) {
            DropdownMenuItem(
                text = { Text(stringResource(if (blocked) R.string.chats_unblock else R.string.chats_block)) },
                onClick = { onSetBlocked(!blocked) }
            )
        }
        // Delete chat is always shown, whatever the permission and chat-type flags, and it is
        // drawn in its own fixed colour.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.chats_delete_chat), color = Color(0xFFDC2626)) },
            onClick = onDeleteChat
        )
    }
}
