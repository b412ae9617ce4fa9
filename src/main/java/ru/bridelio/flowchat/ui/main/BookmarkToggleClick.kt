/*
 * On click, launches a coroutine in the given scope that toggles the post's bookmark in the
 * repository and filters the shared list on the result.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

private class BookmarkToggleClick(
    private val scope: CoroutineScope,
    private val repository: FeedRepository,
    private val post: FeedPostUi,
    private val posts: MutableState<List<FeedPostUi>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching catches a failing toggle, so on error the list is left unchanged.
            val isSaved = runCatching { repository.toggleBookmark(post.postHash) }
            // A post that is no longer bookmarked leaves the sheet.
            if (isSaved.isSuccess && !isSaved.getOrThrow()) {
                // Every entry with this hash is dropped, and a new list is assigned to the state.
                posts.value = posts.value.filter { candidate -> candidate.postHash != post.postHash }
            }
        }
    }
}
