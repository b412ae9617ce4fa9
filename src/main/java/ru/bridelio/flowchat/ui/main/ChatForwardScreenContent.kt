/*
 * Builds the forward overlay's body from top to bottom: a header whose button and title depend on
 * whether multi-selection is on, an optional row for sharing outside the app, and the list of
 * target chats with a send button floating over it. The caller owns selectionMode and selected,
 * and the same state objects go to the header, the list rows and the send button, so a change made
 * in one place shows in all of them. Tapping the share row runs shareExternal in the caller's
 * scope. A single chat pick goes to onPickChat, and a multi-send goes to onSendToMany.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Основное содержимое overlay: top bar, share row, список. */
@Composable
internal fun ChatForwardScreenContent(
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    targets: List<ChatListItemUi>,
    onDismiss: () -> Unit,
    onPickChat: (ChatListItemUi) -> Unit,
    onSendToMany: (List<String>) -> Unit,
    sharePhotos: List<Pair<String, String>>,
    shareText: String,
    shareChatHash: String,
    scope: CoroutineScope,
    context: Context,
    sharingExternal: MutableState<Boolean>,
    onExternalShareDone: () -> Unit,
) {
    // The column fills the height, so the list box below can use weight(1f) to take whatever space
    // the header and the share row leave.
    Column(Modifier.fillMaxHeight()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(FlowChatLightColors.surface)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In selection mode this button cancels the selection and keeps the overlay open;
            // otherwise it closes the overlay. The set is cleared together with the mode because
            // the send button shows for any non-empty set. Without the clear, entering selection
            // mode again would show the old count and the button at once.
            IconButton(
                onClick = {
                    if (selectionMode.value) {
                        selectionMode.value = false
                        selected.value = emptySet()
                    } else {
                        onDismiss()
                    }
                },
            ) {
                // The icon gets the same selectionMode state that the click handler checks.
                ChatForwardNavIcon(selectionMode)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    text = if (selectionMode.value) {
                        // The current set size fills the format argument, so with three chats
                        // selected the string is formatted with 3.
                        stringResource(R.string.chats_selection_count, selected.value.size)
                    } else {
                        stringResource(R.string.message_forward_title)
                    },
                    fontFamily = interFontFamily,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = FlowChatLightColors.textDark,
                )
                // The hint appears only outside selection mode, so the header drops to one line
                // while the user is selecting.
                if (!selectionMode.value) {
                    Text(
                        text = stringResource(R.string.message_forward_pick_chat_hint),
                        fontFamily = interFontFamily,
                        fontSize = 13.sp,
                        color = FlowChatLightColors.textMuted,
                    )
                }
            }
        }
        HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.5f))

        // «Поделиться во внешнее приложение» — только в обычном режиме
        // и только когда есть текст или фото для отправки.
        if (!selectionMode.value && (shareText.isNotBlank() || sharePhotos.isNotEmpty())) {
            // While sharingExternal is true, the click is disabled and taps do nothing. This stops
            // a second launch until that flag goes back to false.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !sharingExternal.value) {
                        // The share call runs in the caller's CoroutineScope and not in
                        // composition, so it lives as long as that scope does and not as long as
                        // this composable.
                        scope.launch {
                            shareExternal(
                                context = context,
                                sharePhotos = sharePhotos,
                                shareText = shareText,
                                shareChatHash = shareChatHash,
                                sharingExternal = sharingExternal,
                                onExternalShareDone = onExternalShareDone,
                            )
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(FlowChatLightColors.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The description is null because the text next to it already labels the row.
                    Icon(
                        Icons.Filled.Share,
                        contentDescription = null,
                        tint = FlowChatLightColors.primary,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.message_forward_share_external),
                        color = FlowChatLightColors.textDark,
                        fontFamily = interFontFamily,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.message_forward_share_external_hint),
                        color = FlowChatLightColors.textMuted,
                        fontFamily = interFontFamily,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.5f))
        }

        // This box takes the rest of the column's height and also anchors the send button, which
        // is drawn over the list at its bottom-end corner.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // With no targets, a centred message replaces the list, so the user sees an
            // explanation and not an empty area.
            if (targets.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.message_forward_empty),
                        fontFamily = interFontFamily,
                        fontSize = 14.sp,
                        color = FlowChatLightColors.textMuted,
                    )
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // The row renderer is built once each time the list content runs. Each item
                    // then calls it with its own LazyItemScope receiver and index.
                    val row = ChatForwardItemContent(targets, onPickChat, selectionMode, selected)
                    // Keys come from chatHash, so items keep their identity when targets change
                    // order. LazyColumn requires unique keys, so two targets with the same
                    // chatHash would fail at runtime.
                    items(targets.size, key = { targets[it].chatHash }) { index ->
                        row(this, index)
                    }
                }
            }

            // The button shows only while selecting with at least one chat chosen. toList turns
            // the set into a list in the set's iteration order before it goes to onSendToMany.
            if (selectionMode.value && selected.value.isNotEmpty()) {
                ExtendedFloatingActionButton(
                    onClick = { onSendToMany(selected.value.toList()) },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(20.dp),
                    containerColor = FlowChatLightColors.primary,
                    contentColor = Color.White,
                ) {
                    Text(stringResource(R.string.message_forward_send), fontFamily = interFontFamily)
                }
            }
        }
    }
}
