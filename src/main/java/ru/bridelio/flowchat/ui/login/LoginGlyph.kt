/*
 * Maps each sign-in field glyph to an outlined Material icon and draws it at one fixed size and
 * muted tint.
 */
package ru.bridelio.flowchat.ui.login

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon as MaterialIcon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLoginColors

/** Leading icons of the sign-in fields, drawn like the password visibility icon. */
enum class LoginGlyph(private val vector: ImageVector) {
    Mail(Icons.Outlined.Email),
    Lock(Icons.Outlined.Lock),
    User(Icons.Outlined.Person);

    @Composable
    fun Icon() {
        // contentDescription is null, so the icon is treated as decorative and not announced.
        MaterialIcon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = FlowChatLoginColors.iconMuted,
        )
    }
}
