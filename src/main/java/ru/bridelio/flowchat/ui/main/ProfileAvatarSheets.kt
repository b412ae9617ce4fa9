package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Two-action sheet where each action closes the sheet before running its own callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileAvatarMenuSheet(
    onDismiss: () -> Unit,
    onChange: () -> Unit,
    onRemove: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = FlowChatLightColors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.profile_avatar_change),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Dismiss runs before onChange, so the sheet is hidden before the chosen
                        // action starts.
                        onDismiss()
                        onChange()
                    }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
            )
            // The border colour at 65% opacity keeps the divider lighter than other borders.
            HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.65f))
            Text(
                text = stringResource(R.string.profile_avatar_remove),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Same order as above: dismiss first, then remove.
                        onDismiss()
                        onRemove()
                    }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                color = FlowChatLightColors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
            )
        }
    }
}
