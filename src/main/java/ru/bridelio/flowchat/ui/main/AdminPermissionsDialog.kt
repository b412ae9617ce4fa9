/*
 * Shows a dialog for editing one group admin's permission flags, then saving them or revoking the
 * admin. The target's permissions are copied into local state, and each row of PERM_FIELDS reads
 * and writes one flag on that copy. Save hands the edited copy to onSave, and Cancel drops it.
 * While saving is true, every input is disabled, outside dismissal is ignored and Save becomes a
 * spinner. The caller owns the saving flag and closing the dialog.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AdminPermissionsUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Red used for the revoke label to mark it as destructive; internal, so other files in this module
 * can share it.
 */
internal val AdminDangerColor = Color(0xFFDC2626)

/**
 * Each entry pairs a label and hint resource with a getter and a setter that returns a copy with
 * one flag changed, so rows never mutate AdminPermissionsUi in place. List order is row order, and
 * a new permission needs both a flag on AdminPermissionsUi and an entry here.
 */
private val PERM_FIELDS = listOf(
    PermField(R.string.group_perm_manage_members, R.string.group_perm_manage_members_hint,
        { it.canManageMembers }, { p, v -> p.copy(canManageMembers = v) }),
    PermField(R.string.group_perm_assign_admins, R.string.group_perm_assign_admins_hint,
        { it.canAssignAdmins }, { p, v -> p.copy(canAssignAdmins = v) }),
    PermField(R.string.group_perm_post_content, R.string.group_perm_post_content_hint,
        { it.canPostContent }, { p, v -> p.copy(canPostContent = v) }),
    PermField(R.string.group_perm_edit_others_posts, R.string.group_perm_edit_others_posts_hint,
        { it.canEditOthersPosts }, { p, v -> p.copy(canEditOthersPosts = v) }),
    PermField(R.string.group_perm_delete_others_posts, R.string.group_perm_delete_others_posts_hint,
        { it.canDeleteOthersPosts }, { p, v -> p.copy(canDeleteOthersPosts = v) }),
    PermField(R.string.group_perm_pin_posts, R.string.group_perm_pin_posts_hint,
        { it.canPinPosts }, { p, v -> p.copy(canPinPosts = v) }),
    PermField(R.string.group_perm_change_info, R.string.group_perm_change_info_hint,
        { it.canChangeInfo }, { p, v -> p.copy(canChangeInfo = v) }),
)

@Composable
fun AdminPermissionsDialog(
    target: AdminPermissionsTarget,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (AdminPermissionsUi) -> Unit,
    onRevoke: () -> Unit,
) {
    // Keyed on userHash, so edits reset only when a different user is targeted. If the same user's
    // target.permissions changes while the dialog is open, local edits are kept and the new value
    // is not picked up.
    var perms by remember(target.userHash) { mutableStateOf(target.permissions) }

    // Back or tap-outside dismissal does nothing while a save is in flight, matching the disabled
    // Cancel button.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        containerColor = FlowChatLightColors.surface,
        title = {
            Column {
                Text(target.name, fontWeight = FontWeight.SemiBold, fontFamily = interFontFamily)
                Text(
                    if (target.isNew) stringResource(R.string.group_admins_add)
                    else stringResource(R.string.group_admins_admin),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )
            }
        },
        text = {
            LazyColumn(Modifier.fillMaxWidth()) {
                // Rows are built from the static field list, not from the data, so every
                // permission always shows whatever its value.
                items(PERM_FIELDS) { field ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Checkbox(
                            checked = field.get(perms),
                            onCheckedChange = { perms = field.set(perms, it) },
                            enabled = !saving,
                            colors = CheckboxDefaults.colors(checkedColor = FlowChatLightColors.primary),
                        )
                        // The Row aligns to Top, so this offset moves the label down beside the
                        // checkbox instead of flush with its top edge.
                        Column(Modifier.padding(top = 12.dp)) {
                            Text(
                                stringResource(field.labelRes),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = interFontFamily,
                            )
                            Text(
                                stringResource(field.hintRes),
                                color = FlowChatLightColors.textMuted,
                                fontSize = 12.sp,
                                fontFamily = interFontFamily,
                            )
                        }
                    }
                }
                // A new admin has nothing to revoke, so the divider and revoke button appear only
                // for an existing one.
                if (!target.isNew) {
                    item {
                        HorizontalDivider(
                            Modifier.padding(vertical = 8.dp),
                            color = FlowChatLightColors.border.copy(alpha = 0.6f),
                        )
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            // Calls onRevoke straight away with no confirmation step and without
                            // the edited perms. Any pending checkbox changes are simply dropped.
                            TextButton(
                                onClick = onRevoke,
                                enabled = !saving,
                            ) {
                                Text(
                                    stringResource(R.string.group_admins_revoke),
                                    color = AdminDangerColor,
                                    fontFamily = interFontFamily,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (saving) {
                // Replaces Save during a save, so the button can't be pressed twice while the
                // first request is pending.
                CircularProgressIndicator(
                    Modifier
                        .padding(end = 8.dp)
                        .size(20.dp),
                    color = FlowChatLightColors.primary,
                    strokeWidth = 2.dp,
                )
            } else {
                // Sends the current local copy, edited or not. The dialog does not close itself
                // here; the caller decides when to dismiss.
                TextButton(onClick = { onSave(perms) }) {
                    Text(stringResource(R.string.group_admins_save), fontFamily = interFontFamily)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                // Cancel never passes perms out, so local edits are discarded. Its button is
                // disabled while saving, like outside dismissal.
                Text(stringResource(R.string.group_admins_cancel), fontFamily = interFontFamily)
            }
        },
    )
}
