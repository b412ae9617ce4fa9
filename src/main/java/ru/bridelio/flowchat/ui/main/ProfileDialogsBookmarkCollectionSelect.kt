/*
 * Click callback for a single folder chip. It stores that folder's c.id as the shared selection,
 * then reloads the sheet filtered by the same id. It is the counterpart of the "All" chip, which
 * does the same with null.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

internal class ProfileDialogsBookmarkCollectionSelect(
    private val c: ru.bridelio.flowchat.data.BookmarkCollectionUi,
    private val selectedCollectionId: MutableState<Int?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val repository: ru.bridelio.flowchat.data.FeedRepository,
    private val posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    private val collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    private val collectionsAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // c.id is both stored and passed straight to the reload, so the reload does not depend on
        // reading the selection state back.
        bookmarksSheetSetSelectedCollectionId(selectedCollectionId, c.id)
        reloadBookmarksSheet(
            scope = scope,
            loading = loading,
            repository = repository,
            posts = posts,
            collections = collections,
            collectionsAvailable = collectionsAvailable,
            error = error,
            selectedCollectionId = c.id,
        )
    }
}
