package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

/** Creates a bookmark folder and, on success, reloads the sheet for the currently selected folder. */
internal suspend fun createBookmarkCollectionAndReload(
    repository: ru.bridelio.flowchat.data.FeedRepository,
    name: String,
    selectedCollectionId: MutableState<Int?>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    collectionsAvailable: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // If the create fails, no reload runs: cancellation is rethrown and any other failure is
    // written to error, so the sheet keeps showing what it had.
    runCatching {
        repository.createBookmarkCollection(name)
    }.onSuccess {
        // The folder id is read when the create succeeds, not when it was started, so the reload
        // follows any selection change made in between.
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
        if (it is kotlinx.coroutines.CancellationException) throw it
        error.value = it.message ?: it.toString()
    }
}
