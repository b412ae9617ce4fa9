/*
 * Bundles the settings, member list, callbacks and shared state needed to fill a lazy list with
 * group settings rows, and replays them as a function of a LazyListScope. Invoking it forwards
 * every stored value, together with the given scope as lazyListScope, to groupSettingsLazyContent.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupInfoUi

/**
 * nameInput, descriptionInput and editing are held as MutableState references, so any writes made
 * through them reach the same state objects that the creator of this instance holds and reads.
 */
internal class GroupSettingsScreenLazyItems(
  private val canManage: Boolean,
  private val saving: Boolean,
  private val group: GroupInfoUi,
  private val members: List<GroupMemberUi>,
  private val chat: ChatListItemUi,
  private val isMuted: Boolean,
  private val nameInput: MutableState<String>,
  private val onSaveName: (String) -> Unit,
  private val onSaveDescription: (String) -> Unit,
  private val inviteLink: String,
  private val clipboard: ClipboardManager,
  private val context: Context,
  private val onShare: () -> Unit,
  private val descriptionInput: MutableState<String>,
  private val editing: MutableState<Boolean>,
  private val title: String,
  private val onRemoveMember: (GroupMemberUi) -> Unit,
  private val onLeave: (GroupInfoUi) -> Unit,
  private val onDelete: () -> Unit,
  private val isAdmin: Boolean,
  private val onSelectMember: (GroupMemberUi) -> Unit
) : Function1<LazyListScope, Unit> {
  /**
   * The scope is supplied on each call rather than stored, so one instance can fill whichever
   * LazyListScope it is given.
   */
  override operator fun invoke(scope: LazyListScope): Unit =
      groupSettingsLazyContent(
  canManage = canManage,
  saving = saving,
  group = group,
  members = members,
  chat = chat,
  isMuted = isMuted,
  nameInput = nameInput,
  onSaveName = onSaveName,
  onSaveDescription = onSaveDescription,
  inviteLink = inviteLink,
  clipboard = clipboard,
  context = context,
  onShare = onShare,
  descriptionInput = descriptionInput,
  editing = editing,
  title = title,
  onRemoveMember = onRemoveMember,
  onLeave = onLeave,
  onDelete = onDelete,
  isAdmin = isAdmin,
  onSelectMember = onSelectMember,
      lazyListScope = scope
  )
}
