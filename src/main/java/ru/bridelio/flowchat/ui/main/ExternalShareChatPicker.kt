/*
 * Shows the external-share chat picker as a full-window dialog and passes the chat list and both
 * callbacks to ExternalShareChatPickerContent.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
fun ExternalShareChatPicker(
    chats: List<ChatListItemUi>,
    onPick: (ChatListItemUi) -> Unit,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the Surface below fill the whole window instead
    // of a narrow centered box. onDismiss also fires for system dismiss requests such as a back
    // press.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RectangleShape,
            color = FlowChatLightColors.surface,
        ) {
            ExternalShareChatPickerContent(
                chats = chats,
                onPick = onPick,
                onDismiss = onDismiss,
            )
        }
    }
}
