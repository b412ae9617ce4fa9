/*
 * Draws the 18 dp muted icon for the password visibility toggle. It shows the crossed-out eye
 * while the password is visible and the open eye otherwise. With a null contentDescription, the
 * icon carries no accessibility label of its own.
 */
package ru.bridelio.flowchat.ui.login

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLoginColors

@Composable
internal fun LoginScreenPasswordVisibilityIcon(visible: Boolean) {
    Icon(
        imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = FlowChatLoginColors.iconMuted,
    )
}
