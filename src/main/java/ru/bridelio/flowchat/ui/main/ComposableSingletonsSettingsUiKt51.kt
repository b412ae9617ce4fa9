package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * The same Storage icon, size and tint as settingsCacheIcon, kept as a separate
 * value.
 */
internal val composableSingletonsSettingsUiKt51: @Composable () -> Unit =
@Composable {
    Icon(
        imageVector = Icons.Outlined.Storage,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = FlowChatLightColors.primary,
    )
}
