/*
 * Renders one bookmark collection as a selectable chip inside a lazy list. The collection is
 * looked up in items by the given index, and it is marked selected when its id equals
 * selectedCollectionId. The shared MutableState holders for selection, loading, posts,
 * collections, availability and error go into the click handler, so that handler and the rest of
 * the sheet work on the same state.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.BookmarkCollectionUi
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

// Item content for the collections row: renders one selectable collection chip.
class BookmarksSheetCollectionItem(
    private val items: List<BookmarkCollectionUi>,
    private val coroutineScope: CoroutineScope,
    private val repository: FeedRepository,
    private val selectedCollectionId: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<FeedPostUi>>,
    private val collections: MutableState<List<BookmarkCollectionUi>>,
    private val collectionsAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within the bounds of items; an index out of range throws
        // IndexOutOfBoundsException.
        val c = items[index]
        val selected =
            selectedCollectionId.value == c.id
        // Keyed on the collection, scope and repository, so recomposition reuses the same handler.
        // The MutableState holders are not keys.
        val onClick =
            remember(c, coroutineScope, repository) {
                ProfileDialogsBookmarkCollectionSelect(
                    c = c,
                    selectedCollectionId = selectedCollectionId,
                    scope = coroutineScope,
                    loading = loading,
                    repository = repository,
                    posts = posts,
                    collections = collections,
                    collectionsAvailable = collectionsAvailable,
                    error = error
                )
            }
        // The label joins name and count: a collection named Trips with count 3 shows "Trips (3)".
        BookmarkCollectionChip(
            label = "${c.name} (${c.count})",
            selected = selected,
            onClick = onClick,
        )
    }
}
