/*
 * Renders a modal dialog for creating a group or a broadcast channel and hands the trimmed form
 * values to the caller through onCreate. The form fields are a name, an optional description, a
 * public flag and, when public, a custom invite code. All form state lives in remembered local
 * variables of CreateGroupDialog, while the caller supplies only the loading flag and the two
 * callbacks. While loading is true, every input, both chips and both buttons are disabled, and
 * outside dismissal is ignored. CreateGroupTypeChip is a private segmented-control item that only
 * draws its selection state and reports clicks, while the dialog decides which chip is selected.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Диалог создания группы или канала.
 *
 * [customInviteCode] — опционально, вводится только для публичных и обрезается до 32 символов.
 */
@Composable
internal fun CreateGroupDialog(
    loading: Boolean,
    onDismiss: () -> Unit,
    onCreate: (
        title: String,
        isPublic: Boolean,
        isChannel: Boolean,
        description: String,
        customInviteCode: String,
    ) -> Unit,
) {
    // Each field is held with plain remember rather than rememberSaveable, so it survives
    // recomposition but starts empty each time the dialog enters composition and is lost on
    // configuration changes.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Starts false, so the invite-code field stays hidden until the checkbox is ticked.
    var isPublic by remember { mutableStateOf(false) }
    // This single flag drives the dialog title, the name hint, the public label and the
    // placeholder wording, and decides which chip is highlighted. It is also passed as the
    // isChannel argument of onCreate.
    var createAsBroadcastChannel by remember { mutableStateOf(false) }
    var customInviteCode by remember { mutableStateOf("") }
    // A back press or tap outside is ignored while loading, so the dialog cannot close
    // mid-request. Confirm is enabled only when not loading and the trimmed title is non-empty, so
    // a title of "   " trims to "" and keeps it disabled. All three text values are trimmed again
    // at the moment of submission.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(
                        title.trim(),
                        isPublic,
                        createAsBroadcastChannel,
                        description.trim(),
                        customInviteCode.trim(),
                    )
                },
                enabled = !loading && title.trim().isNotEmpty(),
            ) {
                Text(stringResource(R.string.chats_create_group_confirm))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !loading,
            ) {
                Text(stringResource(R.string.chats_create_group_cancel))
            }
        },
        title = {
            Text(
                if (createAsBroadcastChannel) {
                    // Because createAsBroadcastChannel is read here during composition, the title
                    // text switches as soon as either chip is tapped.
                    stringResource(R.string.chats_create_channel_title)
                } else {
                    stringResource(R.string.chats_create_group_title)
                },
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Segmented selector where the two chips split the row width equally through
                // weight(1f). The rounded bg strip with 4dp inner padding stays visible around the
                // highlighted chip.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(FlowChatLightColors.bg)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chips are mutually exclusive because both derive selected from the
                    // single boolean, and tapping this one sets it to false.
                    CreateGroupTypeChip(
                        text = stringResource(R.string.chats_create_group_type_group),
                        icon = Icons.Outlined.Group,
                        selected = !createAsBroadcastChannel,
                        enabled = !loading,
                        onClick = { createAsBroadcastChannel = false },
                        modifier = Modifier.weight(1f),
                    )
                    CreateGroupTypeChip(
                        text = stringResource(R.string.chats_create_group_type_channel),
                        icon = Icons.Outlined.Campaign,
                        selected = createAsBroadcastChannel,
                        enabled = !loading,
                        onClick = { createAsBroadcastChannel = true },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Title field whose trimmed value gates the confirm button. It is single-line,
                // unlike the description field below.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = {
                        Text(
                            if (createAsBroadcastChannel) {
                                stringResource(R.string.chats_create_channel_name_hint)
                            } else {
                                stringResource(R.string.chats_create_group_name_hint)
                            },
                            fontFamily = interFontFamily,
                        )
                    },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = FlowChatLightColors.primary,
                        focusedBorderColor = FlowChatLightColors.primary,
                        focusedLabelColor = FlowChatLightColors.primary,
                    ),
                )
                // No singleLine flag here, so the description can wrap over several lines. A blank
                // value reaches onCreate as an empty string after trim.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text(stringResource(R.string.chats_create_group_description_optional), fontFamily = interFontFamily) },
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = FlowChatLightColors.primary,
                        focusedBorderColor = FlowChatLightColors.primary,
                        focusedLabelColor = FlowChatLightColors.primary,
                    ),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the checkbox toggles isPublic, since the label Text next to it has no
                    // click handler. Ticking it makes the invite-code field appear on the next
                    // recomposition.
                    Checkbox(
                        checked = isPublic,
                        onCheckedChange = { isPublic = it },
                        enabled = !loading,
                    )
                    Text(
                        if (createAsBroadcastChannel) {
                            stringResource(R.string.chats_create_channel_public)
                        } else {
                            stringResource(R.string.chats_create_group_public)
                        },
                        fontSize = 14.sp,
                        fontFamily = interFontFamily,
                    )
                }
                if (isPublic) {
                    // take(32) cuts at input time, so pasting 40 characters keeps only the first
                    // 32. Trimming happens only at submission, so leading or trailing spaces count
                    // toward the 32 while typing.
                    OutlinedTextField(
                        value = customInviteCode,
                        onValueChange = { customInviteCode = it.take(32) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        label = { Text(stringResource(R.string.chats_create_group_custom_invite_label), fontFamily = interFontFamily) },
                        placeholder = {
                            Text(
                                "invite.example/?${if (createAsBroadcastChannel) "channel" else "group"}=…",
                                fontFamily = interFontFamily,
                            )
                        },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            cursorColor = FlowChatLightColors.primary,
                            focusedBorderColor = FlowChatLightColors.primary,
                            focusedLabelColor = FlowChatLightColors.primary,
                        ),
                    )
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = FlowChatLightColors.surface,
    )
}

/**
 * Draws one option of the segmented selector. A selected chip has a primary fill with a white icon
 * and text, and an unselected chip is transparent with dark foreground.
 */
@Composable
private fun CreateGroupTypeChip(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The transparent background lets the parent row's bg colour show through unselected chips.
    val bg = if (selected) FlowChatLightColors.primary else Color.Transparent
    val fg = if (selected) Color.White else FlowChatLightColors.textDark
    // Modifier order matters here. Clip precedes background and clickable, so both the fill and
    // the press indication follow the 10dp rounded shape. Padding comes after clickable, so the
    // 9dp vertical padding is part of the touch area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // There is no content description, because the option is named by the Text next to the
        // icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = fg,
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = fg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFontFamily,
        )
    }
}
