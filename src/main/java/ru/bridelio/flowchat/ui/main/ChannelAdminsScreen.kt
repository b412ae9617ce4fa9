/*
 * Renders the group administrators screen and its dialogs from ChatsViewModel state, and reports
 * every user action back to the view model through callbacks. GroupAdminsOverlay reads the state
 * flow and decides which layers to show. ChannelAdminsScreen lays out the owner, the remaining
 * admins and the owner-only transfer action, and hosts the add-admin picker, the transfer picker
 * and a transfer confirmation. The two pickers open only when the view model sets their flags,
 * while the confirmation lives in a remembered value inside the screen. AdminRow, MemberPickRow
 * and MemberAvatar are shared row and avatar pieces that the lists build on.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupAdminUi
import ru.bridelio.flowchat.data.GroupInfoUi
import ru.bridelio.flowchat.data.GroupMemberUi
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Draws two independent layers: the admins screen at z-index 130 and the permissions dialog at
 * 140, so the dialog sits above the screen when both are present. The dialog depends only on
 * adminPermissionsTarget, not on showGroupAdmins.
 */
@Composable
fun GroupAdminsOverlay(viewModel: ChatsViewModel) {
    // collectAsState recomposes this overlay whenever the view model emits a new state.
    val state by viewModel.state.collectAsState()
    // Copied into a local so the null check below smart-casts it to non-null for the chat
    // argument.
    val adminsChat = state.groupAdminsChat
    if (state.showGroupAdmins && adminsChat != null) {
        Box(modifier = Modifier.fillMaxSize().zIndex(130f)) {
            ChannelAdminsScreen(
                chat = adminsChat,
                groupInfo = state.groupInfo,
                groupInfoLoading = state.groupInfoLoading,
                memberCandidates = state.groupMemberCandidates,
                showAddAdminPicker = state.showAddAdminPicker,
                showTransferOwnershipPicker = state.showTransferOwnershipPicker,
                onBack = { viewModel.closeGroupAdmins() },
                onAddAdminClick = { viewModel.openAddAdminPicker() },
                onAdminClick = { viewModel.openAdminPermissions(it) },
                onDismissAddAdminPicker = { viewModel.closeAddAdminPicker() },
                onPickNewAdminCandidate = { viewModel.pickNewAdminCandidate(it) },
                onTransferOwnershipClick = { viewModel.openTransferOwnershipPicker() },
                onDismissTransferPicker = { viewModel.closeTransferOwnershipPicker() },
                onTransferPick = { admin -> viewModel.transferOwnership(admin.userHash) },
            )
        }
    }
    state.adminPermissionsTarget?.let { target ->
        Box(modifier = Modifier.fillMaxSize().zIndex(140f)) {
            // The arguments are positional, so their order must match the dialog's parameter list:
            // target, saving flag, close, save with permissions, then revoke.
            AdminPermissionsDialog(
                target,
                state.savingAdminAction,
                { viewModel.closeAdminPermissions() },
                { permissions -> viewModel.saveAdminPermissions(permissions) },
                { viewModel.revokeCurrentAdmin() },
            )
        }
    }
}

/**
 * Holds no state of its own apart from the pending transfer confirmation; all list data and both
 * picker flags come from the caller, and every action leaves through a callback.
 */
@Composable
fun ChannelAdminsScreen(
    chat: ChatListItemUi,
    groupInfo: GroupInfoUi?,
    groupInfoLoading: Boolean,
    memberCandidates: List<GroupMemberUi>,
    showAddAdminPicker: Boolean,
    showTransferOwnershipPicker: Boolean,
    onBack: () -> Unit,
    onAddAdminClick: () -> Unit,
    onAdminClick: (GroupAdminUi) -> Unit,
    onDismissAddAdminPicker: () -> Unit,
    onPickNewAdminCandidate: (GroupMemberUi) -> Unit,
    onTransferOwnershipClick: () -> Unit,
    onDismissTransferPicker: () -> Unit,
    onTransferPick: (GroupAdminUi) -> Unit,
) {
    val viewer = groupInfo?.viewer
    // The comparison with true folds null into false, so with no groupInfo or no viewer the add
    // button is hidden and admin rows cannot be tapped. An owner can manage admins even when
    // canAssignAdmins is false.
    val canManageAdmins = viewer?.let { it.isOwner || it.permissions.canAssignAdmins } == true
    val isViewerOwner = viewer?.isOwner == true
    // For owner-transfer we want to display the **owner row separately + ignore it from the
    // admins listing**, then exclude the owner admin from target candidates.
    val owner = groupInfo?.admins?.firstOrNull { it.isOwner }
    val adminsNonOwner = groupInfo?.admins?.filter { !it.isOwner } ?: emptyList()
    // Held with remember rather than in the view model, so it survives recomposition but not the
    // screen leaving composition. The view model learns nothing until the user confirms.
    var pendingTransferConfirm by remember { mutableStateOf<GroupAdminUi?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(FlowChatLightColors.bg)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(FlowChatLightColors.surface)
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            // The top bar holds the back button, a title filling the remaining width, and the add
            // button only for viewers who may manage admins.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(onClick = onBack) { BackIcon() }
                Text(
                    stringResource(R.string.group_admins_title),
                    modifier = Modifier.weight(1f),
                    color = FlowChatLightColors.textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
                if (canManageAdmins) {
                    IconButton(onClick = onAddAdminClick) { AddAdminIcon() }
                }
            }
            HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.65f))
        }

        // The spinner replaces the list only on the first load; during a reload with groupInfo
        // already present, the old data stays on screen. The early return leaves only the Column,
        // so the dialogs composed after it are still shown.
        if (groupInfoLoading && groupInfo == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FlowChatLightColors.primary)
            }
            return@Column
        }

        // Owner pinned at top, then the other admins, then the transfer-ownership action
        // row for the owner only.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (owner != null) {
                item { AdminRowItem(owner)(this) }
            }
            if (adminsNonOwner.isNotEmpty()) {
                item { AdminsSectionLabel() }
                // Keys are userHash values, and a LazyColumn throws on duplicate keys, so the list
                // must not hold the same userHash twice. The click handler repeats the
                // canManageAdmins check even though the row is not tappable without it.
                items(adminsNonOwner.size, key = { adminsNonOwner[it].userHash }) { i ->
                    AdminRow(
                        admin = adminsNonOwner[i],
                        clickable = canManageAdmins,
                        onClick = { if (canManageAdmins) onAdminClick(adminsNonOwner[i]) },
                    )
                }
            }
            // Only the owner sees the transfer action, and it only reports the click. The picker
            // appears once showTransferOwnershipPicker turns true.
            if (isViewerOwner) {
                item { TransferOwnershipItem(onTransferOwnershipClick)(this) }
            }
        }
    }

    // The confirm slot holds a plain hint instead of a button, because choosing happens by tapping
    // a candidate row, which passes the GroupMemberUi to onPickNewAdminCandidate. This screen does
    // not close the dialog itself after a pick.
    if (showAddAdminPicker) {
        AlertDialog(
            onDismissRequest = onDismissAddAdminPicker,
            confirmButton = { PickMemberHint() },
            dismissButton = {
                TextButton(onClick = onDismissAddAdminPicker) { CancelLabel() }
            },
            title = { DialogTitle(stringResource(R.string.group_admins_add)) },
            text = {
                if (memberCandidates.isEmpty()) {
                    Text(
                        stringResource(R.string.group_admins_no_candidates),
                        color = FlowChatLightColors.textMuted,
                        fontFamily = interFontFamily,
                    )
                } else {
                    LazyColumn {
                        // The same userHash key rule as the admins list applies here.
                        items(memberCandidates.size, key = { memberCandidates[it].userHash }) { i ->
                            val m = memberCandidates[i]
                            // The avatar value is passed as the fallback text drawn when avatarUrl
                            // is blank.
                            MemberPickRow(m.name, m.avatar, m.avatarColor, m.avatarUrl) {
                                onPickNewAdminCandidate(m)
                            }
                        }
                    }
                }
            },
            containerColor = FlowChatLightColors.surface,
        )
    }

    // Transfer-ownership target picker over the non-owner admins; a pick opens the
    // confirmation dialog below.
    if (showTransferOwnershipPicker) {
        // The candidates come from adminsNonOwner, so the owner can never be offered as the
        // target; with no other admins, the body shows the no-candidates text.
        AlertDialog(
            onDismissRequest = onDismissTransferPicker,
            confirmButton = { PickMemberHint() },
            dismissButton = {
                TextButton(onClick = onDismissTransferPicker) { CancelLabel() }
            },
            title = { DialogTitle(stringResource(R.string.group_admins_transfer_ownership)) },
            text = {
                TransferOwnerPickerBody(
                    admins = adminsNonOwner,
                    onPick = { admin -> pendingTransferConfirm = admin },
                )
            },
            containerColor = FlowChatLightColors.surface,
        )
    }

    // Composed after both pickers, so it appears above the transfer picker, which stays open
    // underneath because a pick only sets local state. Confirming clears the pending target before
    // calling onTransferPick, so the dialog closes on the same tap. Cancelling or tapping outside
    // just clears it, and nothing is sent.
    pendingTransferConfirm?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingTransferConfirm = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingTransferConfirm = null
                    onTransferPick(target)
                }) { TransferConfirmButtonLabel() }
            },
            dismissButton = {
                TextButton(onClick = { pendingTransferConfirm = null }) { CancelLabel() }
            },
            title = { DialogTitle(stringResource(R.string.group_admins_transfer_confirm_title)) },
            text = {
                Text(
                    stringResource(R.string.group_admins_transfer_confirm_message, target.name),
                    fontFamily = interFontFamily,
                )
            },
            containerColor = FlowChatLightColors.surface,
        )
    }
}

@Composable
internal fun AdminRow(admin: GroupAdminUi, clickable: Boolean, onClick: () -> Unit) {
    val base = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
    // clip comes before clickable so the press ripple follows the 12dp corners, and padding comes
    // after it so the padded area also takes taps.
    val rowMod = if (clickable) base.clickable(onClick = onClick) else base
    Row(
        modifier = rowMod.padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MemberAvatar(admin.avatar, admin.avatarColor, admin.avatarUrl, 44.dp)
        Column(Modifier.weight(1f)) {
            Text(
                admin.name,
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Owner rows get a star in the primary colour with the owner label; everyone else
                // gets a shield in the muted text colour with the admin label. Each row uses one
                // colour for both icon and text.
                val icon = if (admin.isOwner) Icons.Filled.Star else Icons.Filled.Shield
                val color = if (admin.isOwner) FlowChatLightColors.primary else FlowChatLightColors.textMuted
                // The null content description leaves the icon unannounced, while the text beside
                // it carries the role.
                Icon(icon, null, modifier = Modifier.size(14.dp), tint = color)
                Text(
                    stringResource(if (admin.isOwner) R.string.group_admins_owner else R.string.group_admins_admin),
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
            }
        }
    }
}

@Composable
internal fun MemberPickRow(name: String, handle: String, color: String, avatarUrl: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MemberAvatar(handle, color, avatarUrl, 38.dp)
        Text(name, color = FlowChatLightColors.textDark, fontSize = 15.sp, fontFamily = interFontFamily)
    }
}

@Composable
internal fun MemberAvatar(handle: String, colorHex: String, avatarUrl: String, size: Dp) {
    // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws on anything it cannot
    // parse. runCatching turns that failure into the primary colour, so a bad value never breaks
    // the row.
    val avatarBg = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }
        .getOrDefault(FlowChatLightColors.primary)
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(avatarBg),
        contentAlignment = Alignment.Center,
    ) {
        // A blank or whitespace-only URL shows the fallback text instead of loading an image.
        if (avatarUrl.isNotBlank()) {
            FlowChatAsyncImage(
                avatarUrl,
                null,
                Modifier.size(size).clip(CircleShape),
            )
        } else {
            // The font scales with the circle: 0.38 of 44dp gives about 16.7sp in admin rows, and
            // of 38dp about 14.4sp in pick rows. Because the value becomes sp, the user's font
            // scale still enlarges it.
            Text(handle, fontFamily = interFontFamily, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp, color = Color.White)
        }
    }
}

@Composable
private fun AddAdminIcon() {
    // The content description lets accessibility services read the icon-only add button.
    Icon(Icons.Outlined.PersonAdd, contentDescription = stringResource(R.string.group_admins_add), tint = FlowChatLightColors.primary)
}

@Composable
private fun AdminsSectionLabel() {
    // Reuses the screen title string as the header above the non-owner admins.
    Text(
        stringResource(R.string.group_admins_title),
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = interFontFamily,
    )
}

/** The pickers' confirm slot: a hint that a tap on a row is what picks. */
@Composable
private fun PickMemberHint() {
    Text(stringResource(R.string.group_admins_pick_member), color = FlowChatLightColors.textMuted, fontFamily = interFontFamily)
}

@Composable
private fun CancelLabel() {
    // The same cancel label is shared by the add picker, the transfer picker and the confirmation.
    Text(stringResource(R.string.group_admins_cancel), fontFamily = interFontFamily)
}

@Composable
private fun DialogTitle(text: String) {
    // Gives the same title style to all three dialogs.
    Text(text, fontWeight = FontWeight.SemiBold, fontFamily = interFontFamily)
}

@Composable
private fun TransferConfirmButtonLabel() {
    // The danger colour sets the confirm action apart from the neutral cancel button beside it.
    Text(stringResource(R.string.group_admins_transfer_ownership), color = AdminDangerColor, fontFamily = interFontFamily)
}

/** Body of the transfer picker: a hint when nobody can be picked, otherwise the admins keyed by userHash. */
@Composable
private fun TransferOwnerPickerBody(admins: List<GroupAdminUi>, onPick: (GroupAdminUi) -> Unit) {
    // The early return keeps the LazyColumn out of composition when there is nobody to pick.
    if (admins.isEmpty()) {
        Text(
            stringResource(R.string.group_admins_no_candidates),
            color = FlowChatLightColors.textMuted,
            fontFamily = interFontFamily,
        )
        return
    }
    LazyColumn {
        // Tapping a row only reports the admin through onPick; the caller handles the confirmation
        // step.
        items(admins.size, key = { admins[it].userHash }) { i ->
            val a = admins[i]
            MemberPickRow(a.name, a.avatar, a.avatarColor, a.avatarUrl) { onPick(a) }
        }
    }
}
