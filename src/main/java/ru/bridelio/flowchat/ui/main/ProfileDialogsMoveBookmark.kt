package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Moves a bookmarked post to another folder and, on success, reloads the sheet. */
internal suspend fun moveBookmarkAndReload(
    repository: ru.bridelio.flowchat.data.FeedRepository,
    post: ru.bridelio.flowchat.data.FeedPostUi,
    cid: Int?,
    selectedCollectionId: MutableState<Int?>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    collectionsAvailable: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // cid may be null and goes to moveBookmark as is. If the move fails, the failure is reported
    // through error and no reload runs.
    runCatching {
        repository.moveBookmark(post.postHash, cid)
    }.onSuccess {
        // The selected folder is read only after the move succeeds, so the reload uses the
        // selection current at that moment.
        reloadBookmarksSheet(
            scope = scope,
            loading = loading,
            repository = repository,
            posts = posts,
            collections = collections,
            collectionsAvailable = collectionsAvailable,
            error = error,
            selectedCollectionId = bookmarksSheetSelectedCollectionId(selectedCollectionId),
        )
    }.onFailure {
        if (it is CancellationException) throw it
        error.value = it.message ?: it.toString()
    }
}
