/*
 * Renders the chip that removes the folder filter from the bookmark sheet. Clicking it writes null
 * into the shared selected-folder state and starts a reload that is also given null. The chip
 * shows as selected whenever that shared state reads back as null. The reload writes its results
 * into the same posts, collections, availability and error states that the other bookmark sheet
 * callbacks share.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

/** "All" chip of the bookmark folder row: clears the folder filter and reloads. */
internal class ProfileDialogsBookmarkAllFolderItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: ru.bridelio.flowchat.data.FeedRepository,
    private val selectedCollectionId: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<ru.bridelio.flowchat.data.FeedPostUi>>,
    private val collections: MutableState<List<ru.bridelio.flowchat.data.BookmarkCollectionUi>>,
    private val collectionsAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.invoke() {
        val allLabel = stringResource(R.string.bookmarks_all_folder)
        // The click lambda is remembered with only scope and repository as keys. The state holders
        // it captures are not keys, so it keeps the ones captured when it was first created.
        val onAllSelect =
            remember(scope, repository) {
                {
                    // The selection is cleared before the reload. The reload is handed null
                    // directly rather than reading the state back.
                    bookmarksSheetSetSelectedCollectionId(selectedCollectionId, null)
                    reloadBookmarksSheet(
                        scope = scope,
                        loading = loading,
                        repository = repository,
                        posts = posts,
                        collections = collections,
                        collectionsAvailable = collectionsAvailable,
                        error = error,
                        selectedCollectionId = null,
                    )
                }
            }
        // After a click, the null written above makes this chip the selected one on the next
        // recomposition.
        BookmarkCollectionChip(
            label = allLabel,
            selected = bookmarksSheetSelectedCollectionId(selectedCollectionId) == null,
            onClick = onAllSelect,
        )
    }
}
