/*
 * Sends the composer's draft as either an edit of an existing post or a new post, then updates
 * feed state. On success the composer is reset and the feed list patched. On failure only the
 * publishing flag is cleared, so the draft stays in the composer, and the error is shown.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedComposeDraft
import ru.bridelio.flowchat.data.FeedMappers
import ru.bridelio.flowchat.data.FeedPostUi

internal suspend fun FeedViewModel.publishComposedPost(
    composer: FeedComposerState,
    draft: FeedComposeDraft,
    context: Context,
) {
    val editingHash = composer.editingPostHash
    runCatching {
        if (editingHash != null) {
            repository.editPost(editingHash, draft.text)
            // The edit branch yields true so onSuccess can tell it apart from a FeedPostUi result
            // from publishing.
            return@runCatching true
        }
        repository.publishPost(context, draft)
    }.onSuccess { result ->
        _state.update { old -> old.copy(composer = FeedComposerState()) }
        when {
            result == true && editingHash != null -> {
                updatePost(editingHash) {
                    it.copy(body = draft.text.trim(), edited = true, canEdit = true)
                }
                showMessage(R.string.feed_snackbar_post_edited)
            }
            result is FeedPostUi -> {
                // The new post is prepended, then the list is deduplicated by hash so it does not
                // appear twice.
                _state.update { old ->
                    old.copy(
                        posts = FeedMappers.dedupePostsByHash(
                            listOf(result) + old.posts,
                        ),
                    )
                }
                showMessage(R.string.feed_snackbar_published)
            }
        }
    }.onFailure { error ->
        _state.update { it.copy(composer = it.composer.copy(publishing = false)) }
        showError(error)
    }
}
