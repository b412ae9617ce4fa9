/*
 * Renders a group's invite-link settings card as a lazy-list item: a tappable row that copies the
 * full invite link, plus buttons that open a custom-code editor or request a new code. The
 * composable keeps no state of its own. The editor's visibility and its draft text live in two
 * MutableState holders passed in by the caller, and saving progress and errors arrive as plain
 * parameters. Changes leave only through onSaveCustomInvite and onRegenInvite, so the caller must
 * update inviteCode, saving and inviteError to show the result.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Being an extension on LazyItemScope, this can only be called inside a lazy list item. Both
 * states must survive recomposition, for example as hoisted remembered state, because
 * this function reads and writes them directly.
 */
@Composable
internal fun LazyItemScope.GroupSettingsItem(
    inviteCode: String,
    clipboard: ClipboardManager,
    context: Context,
    onRegenInvite: () -> Unit,
    customInviteInputState: MutableState<String>,
    showCustomEditorState: MutableState<Boolean>,
    saving: Boolean,
    inviteError: String?,
    onSaveCustomInvite: (String) -> Unit,
) {
    // Clipping comes before background so the surface fill gets the 12dp rounded corners; in the
    // reverse order the fill would keep square corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(FlowChatLightColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A blank code makes the tap do nothing, with no clipboard write and no toast,
                    // which matches the missing-link hint shown below.
                    if (inviteCode.isNotBlank()) {
                        // The clipboard receives the full link, with the code appended as the
                        // group query value.
                        clipboard.setText(AnnotatedString("https://invite.example/?group=$inviteCode"))
                        Toast.makeText(
                            context,
                            context.getString(R.string.group_settings_link_copied),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the remaining width, so the two action buttons keep
            // their natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.group_settings_invite_link),
                    fontFamily = interFontFamily,
                    fontSize = 15.sp,
                    color = FlowChatLightColors.textDark,
                )
                // The hint shows the link without a scheme, or a missing-link message when the
                // code is blank.
                val linkHint =
                    if (inviteCode.isBlank()) {
                        stringResource(R.string.group_settings_link_missing)
                    } else {
                        "invite.example/?group=$inviteCode"
                    }
                Text(
                    text = linkHint,
                    fontFamily = interFontFamily,
                    fontSize = 13.sp,
                    color = FlowChatLightColors.textMuted,
                )
            }
            // Every press copies the current code into the draft, so reopening the editor discards
            // an earlier unsaved edit. Pressing again closes the editor.
            IconButton(
                onClick = {
                    customInviteInputState.value = inviteCode
                    showCustomEditorState.value = !showCustomEditorState.value
                },
            ) {
                Text(
                    text = "Изменить",
                    fontFamily = interFontFamily,
                    fontSize = 13.sp,
                    color = FlowChatLightColors.primary,
                )
            }
            // This only calls the caller's handler; a new code appears once the caller passes a
            // different inviteCode.
            IconButton(onClick = onRegenInvite) {
                Text(
                    text = "Новая",
                    fontFamily = interFontFamily,
                    fontSize = 13.sp,
                    color = FlowChatLightColors.primary,
                )
            }
        }
        // Reading the state here subscribes this composable, so toggling it from either button
        // adds or removes the editor on recomposition.
        if (showCustomEditorState.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, top = 0.dp, bottom = 14.dp),
            ) {
                // The field is disabled while saving and shows an error state whenever inviteError
                // is non-null. Example: typing "my-group 1" leaves "mygroup1". isLetterOrDigit
                // follows Unicode, so non-Latin letters also pass.
                OutlinedTextField(
                    value = customInviteInputState.value,
                    onValueChange = { v ->
                        // Invite codes keep only letters, digits and underscores, up to 32 characters.
                        customInviteInputState.value = v.filter { it.isLetterOrDigit() || it == '_' }.take(32)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !saving,
                    isError = inviteError != null,
                    prefix = {
                        Text(text = "?group=")
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = FlowChatLightColors.primary,
                        cursorColor = FlowChatLightColors.primary,
                    ),
                )
                // A non-null inviteError replaces the usual hint and takes the danger color until
                // the caller clears it.
                Text(
                    text = inviteError ?: stringResource(R.string.group_settings_link_hint),
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (inviteError != null) {
                        GroupSettingsDangerColor
                    } else {
                        FlowChatLightColors.textMuted
                    },
                    fontFamily = interFontFamily,
                    fontSize = 12.sp,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel only hides the editor; the draft stays in its state but is
                    // overwritten the next time the editor opens.
                    TextButton(
                        onClick = { showCustomEditorState.value = false },
                    ) {
                        Text(context.getString(R.string.cancel))
                    }
                    // This sends the already filtered draft without a blank check, so an empty
                    // code reaches the caller. The button stays disabled until saving turns false,
                    // so a second save cannot start meanwhile.
                    TextButton(
                        onClick = { onSaveCustomInvite(customInviteInputState.value) },
                        enabled = !saving,
                    ) {
                        Text(context.getString(R.string.group_settings_invite_save))
                    }
                }
            }
        }
    }
}
