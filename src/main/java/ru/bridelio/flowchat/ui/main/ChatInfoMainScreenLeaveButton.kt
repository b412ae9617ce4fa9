/*
 * Renders a text button whose label depends on chat.isChannel; a press hands showLeaveConfirm and
 * false to setShowLeaveConfirm, then calls onLeaveChat.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.interFontFamily

internal class ChatInfoMainScreenLeaveButton(
    private val showLeaveConfirm: MutableState<Boolean>,
    private val onLeaveChat: () -> Unit,
    private val chat: ChatListItemUi,
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered against showLeaveConfirm and onLeaveChat, so a new state
        // object or callback yields a fresh handler.
        TextButton(
            onClick = remember(showLeaveConfirm, onLeaveChat) {
                {
                    // This runs before onLeaveChat, so it has already happened even if onLeaveChat
                    // throws.
                    setShowLeaveConfirm(showLeaveConfirm, false)
                    onLeaveChat()
                }
            },
        ) {
            Text(
                text = stringResource(
                    if (chat.isChannel) {
                        R.string.chat_info_leave_channel
                    } else {
                        R.string.chat_info_leave_group
                    },
                ),
                color = ChatInfoDangerColor,
                fontFamily = interFontFamily,
            )
        }
    }
}
