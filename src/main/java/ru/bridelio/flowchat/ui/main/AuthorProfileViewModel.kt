/*
 * Loads one author's profile page through the repository and exposes it as a single StateFlow of
 * AuthorProfileState. Construction starts a load at once. A successful pin change triggers a full
 * reload, while a follow change patches only the profile in place. A failed load clears the
 * profile and posts and sets error, whereas pin and follow failures set only the snackbar text,
 * which stays until clearSnackbar is called.
 */
package ru.bridelio.flowchat.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedMappers
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

class AuthorProfileViewModel(
    private val authorHash: String,
    private val repository: FeedRepository,
) : ViewModel() {
    /**
     * Every change goes through update, so each copy starts from the latest state rather than from
     * an earlier read.
     */
    private val _state = MutableStateFlow(AuthorProfileState())
    val state: StateFlow<AuthorProfileState> = _state.asStateFlow()

    init {
        reload()
    }

    fun clearSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }

    fun reload() {
        viewModelScope.launch {
            // The previous profile and lists stay in place during the load; only the old error is
            // cleared.
            _state.update { it.copy(loading = true, error = null) }
            // Any thrown error ends here; its message becomes the error text.
            runCatching { repository.loadAuthorProfile(authorHash) }
                .onSuccess { page ->
                    _state.update {
                        it.copy(
                            loading = false,
                            profile = page.profile,
                            posts = FeedMappers.dedupePostsByHash(page.posts),
                            pinnedPosts = page.pinnedPosts,
                            pinnedAvailable = page.pinnedAvailable,
                            error = null,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Pinned posts and pinnedAvailable keep their earlier values here, unlike
                        // profile and posts.
                        it.copy(
                            loading = false,
                            profile = null,
                            posts = emptyList(),
                            error = e.message,
                        )
                    }
                }
        }
    }

    fun togglePin(post: FeedPostUi) {
        viewModelScope.launch {
            // Sends the opposite of the post's current flag, so a pinned post is sent false. The
            // result value is ignored because reload refetches the whole page.
            runCatching { repository.setPostPinned(post.postHash, !post.isPinned) }
                .onSuccess { reload() }
                .onFailure { showError(it) }
        }
    }

    fun toggleFollow() {
        val profile = _state.value.profile ?: return
        // Skips following oneself, authors where following is unavailable, and a second tap while
        // a request is still running.
        if (profile.isSelf || !profile.followsAvailable || _state.value.followLoading) return
        viewModelScope.launch {
            _state.update { it.copy(followLoading = true) }
            runCatching { repository.toggleFollow(authorHash) }
                .onSuccess { (following, count) ->
                    _state.update {
                        // The profile can be null if a reload failed in the meantime; then only
                        // followLoading is reset. The count is stored as text, so 42 becomes "42".
                        it.profile?.let { p ->
                            it.copy(
                                profile = p.copy(
                                    isFollowing = following,
                                    followers = count.toString(),
                                ),
                                followLoading = false,
                            )
                        } ?: it.copy(followLoading = false)
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(followLoading = false) }
                    showError(e)
                }
        }
    }

    fun openAuthorAnalytics() {
        _state.update { it.copy(analyticsOpen = true) }
    }

    fun closeAuthorAnalytics() {
        _state.update { it.copy(analyticsOpen = false) }
    }

    private fun showError(e: Throwable) {
        _state.update {
            // Uses a fixed fallback text when the exception has no message.
            it.copy(snackbar = e.message ?: "Ошибка")
        }
    }

    class Factory(
        private val authorHash: String,
        private val repository: FeedRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whichever modelClass is requested, an AuthorProfileViewModel is
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuthorProfileViewModel(authorHash, repository) as T
    }
}
