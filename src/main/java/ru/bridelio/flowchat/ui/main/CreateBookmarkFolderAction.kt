package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

/**
 * Callback for a text value. Unlike MoveBookmarkToFolderAction it holds no post, and it passes the
 * entered name as the last argument to onCreateBookmarkFolder.
 */
internal class CreateBookmarkFolderAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selectedCollectionId: MutableState<Int?>,
    private val repository: ru.bridelio.flowchat.data.FeedRepository,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    private val collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    private val collectionsAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val showNewFolderDialog: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        onCreateBookmarkFolder(
            scope,
            selectedCollectionId,
            repository,
            loading,
            posts,
            collections,
            collectionsAvailable,
            error,
            showNewFolderDialog,
            name,
        )
    }
}
