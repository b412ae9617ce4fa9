/*
 * Wraps the bookmark sheet's shared state holders as a (LazyListScope) -> Unit. On each invoke it
 * forwards all of them, together with the list scope it receives, to bookmarksSheetLazyContent.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class ProfileDialogsBookmarksLazyLambda(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: ru.bridelio.flowchat.data.FeedRepository,
    private val selectedCollectionId: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    private val collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    private val collectionsAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val showNewFolderDialog: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lc: LazyListScope) {
        // Arguments are passed by position, so they must stay in the order of
        // bookmarksSheetLazyContent's parameters, with the list scope last.
        bookmarksSheetLazyContent(
            scope,
            repository,
            selectedCollectionId,
            loading,
            posts,
            collections,
            collectionsAvailable,
            error,
            showNewFolderDialog,
            lc,
        )
    }
}
