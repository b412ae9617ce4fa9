/*
 * Draws the top block of the group settings list: a 64 dp chat avatar beside an outlined,
 * single-line name field. The field reads and writes nameInput directly, so typed text lives in
 * that caller-owned state rather than in this class. A check button inside the field hands the
 * current text to onSaveName.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal class GroupSettingsScreenItemContent(
  private val chat: ChatListItemUi,
  private val canManage: Boolean,
  private val saving: Boolean,
  private val nameInput: MutableState<String>,
  private val onSaveName: (String) -> Unit
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope
  ) {
    // Avatar next to the editable group name with a save button
          Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ChatAvatar(chat, 64.dp)
            // weight(1f) gives the column all the width left after the avatar, so the field
            // stretches to the end of the row; the 14 dp start padding separates it from the
            // avatar.
            Column(
          modifier = Modifier.weight(1f).padding(start = 14.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
            ) {
          // Editing is blocked for users without manage rights and while a save is in progress;
          // for example, canManage true and saving true leaves the field disabled.
          OutlinedTextField(
    value = nameInput.value,
    onValueChange = { nameInput.value = it },
    enabled = canManage && !saving,
    label = { Text("Название") },
    singleLine = true,
    trailingIcon = {
        // The save button shows only for a changed, non-blank name
        if (canManage && nameInput.value.trim() != chat.name.trim() &&
                    nameInput.value.isNotBlank())
        {
              // Sends the raw text with any surrounding spaces. Trimming only decides whether the
              // button shows: with chat name "Team", the input " Team " shows no button, while "
              // Team2 " shows it and saves " Team2 ".
              IconButton(onClick = { onSaveName(nameInput.value) }) {
                  Icon(Icons.Filled.Check, contentDescription = "Сохранить",
    tint = FlowChatLightColors.primary)
              }
        }
    },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = FlowChatLightColors.primary,
    focusedLabelColor = FlowChatLightColors.primary,
    cursorColor = FlowChatLightColors.primary
            )
              )
      }
        }
  }
}
