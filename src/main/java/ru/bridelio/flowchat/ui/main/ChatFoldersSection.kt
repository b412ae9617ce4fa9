/*
 * Draws the chat folder bar as one lazy list item, taking the folders and selected folder id from
 * the shared UI state and sending a picked folder to the view model's selectFolder.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Элемент списка со строкой папок чатов. */
internal class ChatFoldersSection(
    private val viewModel: ChatsViewModel,
    private val state: State<ChatsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both values come from state.value inside the composable, so a new UI state value
        // recomposes the bar.
        val folders = state.value.folders.folders
        val selectedId = state.value.selectedFolderId
        ChatFoldersBar(
            folders = folders,
            selectedId = selectedId,
            onSelect = { viewModel.selectFolder(null) },
            onLongPress = { viewModel.selectFolder(it) },
            onPick = viewModel::selectFolder,
        )
    }
}
