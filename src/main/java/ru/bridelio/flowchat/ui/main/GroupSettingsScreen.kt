/*
 * Renders the settings screen of a group or channel and wires it to the chat view model.
 * GroupSettingsOverlay reads the view model state, shows nothing unless settings are open for a
 * chat, and passes state fields and view model methods into GroupSettingsScreen.
 * GroupSettingsScreen works out the viewer's rights from the loaded group info and builds a header
 * plus a lazy list. That list holds the name editor, then owner and admin sections for access,
 * invite link, subscriber visibility and admins, then the members. It keeps the name input and the
 * invite editor state locally and passes the state holders to child items so they can read and
 * write them.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupInfoUi
import ru.bridelio.flowchat.data.GroupMemberUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

private const val GROUP_INVITE_HOST = "invite.example/?group="

internal val GroupSettingsDangerColor = Color(0xFFDC2626)

/** Полноэкранные настройки группы или канала. */
@Composable
fun GroupSettingsScreen(
    chat: ChatListItemUi,
    groupInfo: GroupInfoUi?,
    groupInfoLoading: Boolean,
    members: List<GroupMemberUi>,
    groupSettingsSaving: Boolean,
    inviteError: String?,
    onBack: () -> Unit,
    onSaveName: (String) -> Unit,
    onSetPublic: (Boolean) -> Unit,
    onSetSubscribersVisible: (Boolean) -> Unit,
    onRegenInvite: () -> Unit,
    onSaveCustomInvite: (String) -> Unit,
    onOpenAdmins: () -> Unit,
    onKickMember: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Keyed by chatHash, so switching to another chat resets the field to that chat's name instead
    // of keeping text typed for the previous one.
    val nameInputState = remember(chat.chatHash) { mutableStateOf(chat.name) }
    var nameInput by nameInputState
    // The holder itself, not its value, goes to the invite item, so that item can open and close
    // the editor while this screen can also open it.
    val showCustomEditorState = remember { mutableStateOf(false) }
    var showCustomEditor by showCustomEditorState
    val customInviteInputState = remember { mutableStateOf("") }

    val viewer = groupInfo?.viewer
    // Owners and admins may edit the group; with no loaded group info the viewer is null and
    // nothing is editable.
    val canEdit = viewer != null && (viewer.isOwner || viewer.isAdmin)
    // Kicking is checked apart from editing: an admin whose permissions lack canManageMembers can
    // edit settings but gets no kick action, while an owner always can.
    val canKickMember = viewer != null && (viewer.isOwner || viewer.permissions.canManageMembers)
    // A missing group info counts as not public, which hides the invite section.
    val groupIsPublic = groupInfo?.groupIsPublic == true
    val groupInviteCode = groupInfo?.groupInviteCode ?: ""

    // Подставляем загруженное имя группы, если оно не пустое.
    LaunchedEffect(groupInfo?.name) {
        // Runs each time the loaded name changes; a null or blank name leaves the current input
        // untouched, while a loaded name such as "Team" replaces it.
        groupInfo?.name?.takeIf { it.isNotBlank() }?.let { nameInput = it }
    }

    // При ошибке ссылки открываем редактор своей ссылки.
    LaunchedEffect(inviteError) {
        // Only opens the editor when an error arrives; clearing the error back to null does not
        // close it.
        if (inviteError != null) {
            showCustomEditor = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FlowChatLightColors.bg),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(FlowChatLightColors.surface)
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    BackIcon()
                }
                Text(
                    text = stringResource(
                        if (chat.isChannel) R.string.group_settings_title_channel else R.string.group_settings_title_group,
                    ),
                    modifier = Modifier.weight(1f),
                    color = FlowChatLightColors.textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
            }
            HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.65f))
        }

        // The spinner shows only on the first load; a reload while old group info is present keeps
        // the list on screen.
        if (groupInfoLoading && groupInfo == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FlowChatLightColors.primary)
            }
            // Leaves the Column content early so the list below is not composed under the spinner.
            return@Column
        }

        // Weight 1 makes the list take the height left under the header.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
        ) {
            item {
                // The call returns a function of the item scope, which is invoked at once with
                // this item's scope.
                GroupSettingsScreenItemContent(
                    chat = chat,
                    canManage = canEdit,
                    saving = groupSettingsSaving,
                    nameInput = nameInputState,
                    onSaveName = onSaveName,
                )(this)
            }

            // The access, invite, subscribers and admins sections exist only for owners and
            // admins.
            if (canEdit) {
                item { SectionDivider() }

                item {
                    GroupSettingsPublicItem(
                        chat = chat,
                        isPublic = groupIsPublic,
                        onSetPublic = onSetPublic,
                    )
                }

                // The invite link item appears only while the group is public, so turning public
                // off removes it from the list.
                if (groupIsPublic) {
                    item {
                        GroupSettingsItem(
                            inviteCode = groupInviteCode,
                            clipboard = clipboardManager,
                            context = context,
                            onRegenInvite = onRegenInvite,
                            customInviteInputState = customInviteInputState,
                            showCustomEditorState = showCustomEditorState,
                            saving = groupSettingsSaving,
                            inviteError = inviteError,
                            onSaveCustomInvite = onSaveCustomInvite,
                        )
                    }
                }

                // The null check also smart-casts groupInfo for the item below; the toggle appears
                // only when the server info marks it as available.
                if (groupInfo != null && groupInfo.subscribersVisibilityToggleAvailable) {
                    item {
                        GroupSettingsSubscribersItem(
                            chat = chat,
                            groupInfo = groupInfo,
                            onSetSubscribersVisible = onSetSubscribersVisible,
                        )
                    }
                }

                item {
                    AdminsItem(onOpenAdmins = onOpenAdmins)
                }
            }

            // The members count and list show for every viewer, editor or not.
            item { MembersCountItem(chat = chat, members = members) }

            // Built once for the list; the row reports a member and this lambda turns it into the
            // userHash the kick callback expects.
            val memberRow = GroupMemberRow(members, canKickMember) { member -> onKickMember(member.userHash) }
            // Rows are keyed by userHash so they keep their state when members are added, removed
            // or reordered; LazyColumn throws if two members share a userHash.
            items(
                count = members.size,
                key = { index -> members[index].userHash },
            ) { index ->
                memberRow(this, index)
            }
        }
    }
}

/** The back arrow of the group settings and admins headers. */
@Composable
internal fun BackIcon() {
    // The auto-mirrored arrow flips to point right in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.settings_back),
        tint = FlowChatLightColors.primary,
    )
}

/** Spacing line between the header and the access settings. */
@Composable
private fun SectionDivider() {
    // The vertical padding of 14 dp sets the gap above and below the line.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 14.dp),
        color = FlowChatLightColors.border.copy(alpha = 0.5f),
    )
}

/**
 * Shows the group settings screen over the rest of the UI while the view model state says settings
 * are open. The zIndex of 125 draws it above siblings in the same parent with a lower zIndex. The
 * admins callback captures the current chat, so it opens admins for the chat whose settings are
 * shown.
 */
@Composable
fun GroupSettingsOverlay(viewModel: ChatsViewModel) {
    val state by viewModel.state.collectAsState()
    val chat = state.groupSettingsChat
    // Both the flag and a non-null chat are needed; if either is missing nothing is composed and
    // all local state of the screen is dropped.
    if (!state.showGroupSettings || chat == null) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(125f),
        contentAlignment = Alignment.TopStart,
    ) {
        GroupSettingsScreen(
            chat = chat,
            groupInfo = state.groupInfo,
            groupInfoLoading = state.groupInfoLoading,
            members = state.groupSettingsMembers,
            groupSettingsSaving = state.groupSettingsSaving,
            inviteError = state.groupSettingsInviteError,
            onBack = viewModel::closeGroupSettings,
            onSaveName = viewModel::saveGroupName,
            onSetPublic = viewModel::setGroupPublic,
            onSetSubscribersVisible = viewModel::setSubscribersVisible,
            onRegenInvite = viewModel::regenGroupInvite,
            onSaveCustomInvite = viewModel::saveCustomGroupInvite,
            onOpenAdmins = { viewModel.openGroupAdmins(chat) },
            onKickMember = viewModel::kickGroupSettingsMember,
        )
    }
}
