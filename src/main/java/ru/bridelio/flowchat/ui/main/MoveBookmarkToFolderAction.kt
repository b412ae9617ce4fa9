package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

/**
 * Callback for a folder id. It holds the sheet state and the post, and passes them unchanged to
 * onMoveBookmarkToFolder on every call, with collectionId as the last argument.
 */
internal class MoveBookmarkToFolderAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selectedCollectionId: MutableState<Int?>,
    private val repository: ru.bridelio.flowchat.data.FeedRepository,
    private val post: ru.bridelio.flowchat.data.FeedPostUi,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    private val collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    private val collectionsAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val showNewFolderDialog: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(collectionId: Int) {
        onMoveBookmarkToFolder(
            scope,
            selectedCollectionId,
            repository,
            post,
            loading,
            posts,
            collections,
            collectionsAvailable,
            error,
            showNewFolderDialog,
            collectionId,
        )
    }
}
