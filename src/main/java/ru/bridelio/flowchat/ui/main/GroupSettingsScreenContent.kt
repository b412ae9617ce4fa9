/*
 * Stores every argument of one group settings screen call so the call can be run again through a
 * plain function of a Composer and an Int. Each invocation passes the stored values unchanged to
 * groupSettingsScreenContent, adds the composer it receives and passes its Int as changedSlot. The
 * class computes nothing itself.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupInfoUi

internal class GroupSettingsScreenContent(
  private val chat: ChatListItemUi,
  private val group: GroupInfoUi,
  private val canManage: Boolean,
  private val members: List<GroupMemberUi>,
  private val saving: Boolean,
  private val name: String,
  private val onBack: () -> Unit,
  private val onRename: (String) -> Unit,
  private val onSetDescription: (String) -> Unit,
  private val onSelectMember: (GroupMemberUi) -> Unit,
  private val onAddMember: () -> Unit,
  private val onRemoveMember: (GroupMemberUi) -> Unit,
  private val onLeave: () -> Unit,
  private val onDelete: (GroupInfoUi) -> Unit,
  private val changed: Int,
  private val changed1: Int
) : Function2<Composer, Int, kotlin.Unit> {
  override operator fun invoke(composer: Composer, force: Int) {
    // changed and changed1 are fixed at construction, so repeated invocations reuse the same two
    // values while only composer and changedSlot vary.
    groupSettingsScreenContent(
  chat = chat,
  group = group,
  canManage = canManage,
  members = members,
  saving = saving,
  name = name,
  onBack = onBack,
  onRename = onRename,
  onSetDescription = onSetDescription,
  onSelectMember = onSelectMember,
  onAddMember = onAddMember,
  onRemoveMember = onRemoveMember,
  onLeave = onLeave,
  onDelete = onDelete,
      changed = changed,
      changed1 = changed1,
      composer = composer,
      changedSlot = force
  )
  }
}
