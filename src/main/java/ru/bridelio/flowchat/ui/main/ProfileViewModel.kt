/*
 * Keeps the state of the user's own profile screen in one StateFlow and changes it in response to
 * UI calls. On creation it loads the profile and posts from FeedRepository and mirrors the
 * saved-accounts list from SessionStore for the life of the view model. Likes, music saves and
 * bookmarks change the post list at once through updatePost, then take the server's answer or put
 * back the old values. Profile saves and avatar changes set a busy flag before launching, so
 * repeat calls are ignored until the coroutine clears it, and report the outcome as snackbar text.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.AvatarRepository
import ru.bridelio.flowchat.data.FeedMappers
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.ProfileUiData
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.ui.withAppLanguage

/**
 * Takes everything it needs through the constructor, which Factory supplies; session fixes which
 * user's profile is loaded for the life of the instance.
 */
class ProfileViewModel(
    private val session: SavedSession,
    private val repository: FeedRepository,
    private val sessionStore: SessionStore,
    private val avatarRepository: AvatarRepository,
    private val appContext: Context,
) : ViewModel() {

    /**
     * Every change goes through _state.update, an atomic read-modify-write, so coroutines
     * finishing at the same time do not drop each other's fields.
     */
    private val _state = MutableStateFlow(ProfileScreenState())
    val state: StateFlow<ProfileScreenState> = _state.asStateFlow()

    /**
     * Used only by msg, so it affects only the snackbar texts from resources; exception messages
     * shown as errors are not translated.
     */
    private var appLanguage: AppLanguage = AppLanguage.RU

    /**
     * reload is launched before the accounts collector, and both coroutines are cancelled with
     * viewModelScope.
     */
    init {
        reload()
        viewModelScope.launch {
            // Each emission replaces the whole accounts list in the state.
            sessionStore.savedAccounts.collect { accounts ->
                _state.update { it.copy(accounts = accounts) }
            }
        }
    }

    fun openAccountSwitcher() {
        _state.update { it.copy(showAccountSwitcher = true) }
    }

    fun closeAccountSwitcher() {
        _state.update { it.copy(showAccountSwitcher = false) }
    }

    fun switchAccount(userHash: String) {
        // Choosing the account already in use does nothing, and so does a second tap while a
        // switch is running.
        if (userHash == session.userHash || _state.value.switchingAccount) return
        viewModelScope.launch {
            _state.update { it.copy(switchingAccount = true) }
            // A failed switch is swallowed; the switcher still closes and the busy flag is
            // cleared.
            runCatching { sessionStore.switchTo(userHash) }
            _state.update { it.copy(showAccountSwitcher = false, switchingAccount = false) }
        }
    }

    fun removeAccount(userHash: String) {
        viewModelScope.launch {
            // Errors are ignored; the accounts list on screen changes only when savedAccounts
            // emits a new value.
            runCatching { sessionStore.removeAccount(userHash) }
        }
    }

    fun setAppLanguage(language: AppLanguage) {
        appLanguage = language
    }

    /**
     * Builds a context with the chosen app language before looking up the string, so the text
     * follows appLanguage rather than the device locale.
     */
    private fun msg(@StringRes resId: Int): String =
        appContext.withAppLanguage(appLanguage).getString(resId)

    fun clearSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }

    fun reload() {
        viewModelScope.launch {
            // The old data and posts stay visible while loading; only the error is cleared.
            _state.update { it.copy(loading = true, error = null) }
            runCatching { repository.loadOwnProfile(session.userHash) }
                .onSuccess { page ->
                    _state.update {
                        // dedupePostsByHash stops one post hash from appearing twice in the list.
                        it.copy(
                            loading = false,
                            data = page.profile,
                            posts = FeedMappers.dedupePostsByHash(page.posts),
                            error = null,
                        )
                    }
                }
                .onFailure { e ->
                    val fallback = fallbackFromSession(session)
                    // On failure, data is still set from the stored session and the exception text
                    // goes into error, so after any finished reload data is not null.
                    _state.update {
                        it.copy(
                            loading = false,
                            data = fallback,
                            posts = emptyList(),
                            error = e.message,
                        )
                    }
                }
        }
    }

    fun openEdit() {
        // Editing cannot open before the first load has produced data.
        _state.value.data ?: return
        _state.update { it.copy(showEdit = true) }
    }

    fun dismissEdit() {
        _state.update { it.copy(showEdit = false) }
    }

    fun saveProfile(
        firstName: String,
        lastName: String,
        username: String,
        bio: String,
    ) {
        // The flag is set before launch, so a second call made before the coroutine starts is
        // already rejected.
        if (_state.value.savingProfile) return
        _state.update { it.copy(savingProfile = true) }
        viewModelScope.launch {
            runCatching {
                repository.updateProfile(firstName, lastName, username, bio)
            }.onSuccess { result ->
                val nextName = result.displayName?.trim().takeUnless { it.isNullOrBlank() }
                    ?: listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
                // The server's values win when they are not blank. Otherwise the typed values are
                // used: for firstName "Anna" and lastName "", the name becomes "Anna". A server
                // username of " @anna " becomes "anna".
                val nextUsername = result.username?.trim()?.removePrefix("@")
                    ?.takeUnless { it.isNullOrBlank() }
                    ?: username
                // Updates the stored session copy so the saved name and username match the edit.
                sessionStore.updateProfileInfo(nextName, nextUsername)
                _state.update {
                    it.copy(
                        showEdit = false,
                        savingProfile = false,
                        snackbar = msg(R.string.profile_snackbar_saved),
                    )
                }
                // Fetches the profile and posts again, so the screen shows what the server now
                // holds.
                reload()
            }.onFailure { e ->
                _state.update {
                    it.copy(savingProfile = false, snackbar = e.message)
                }
            }
        }
    }

    fun toggleLike(postHash: String) {
        // A hash that is not in the list is ignored.
        val current = _state.value.posts.find { it.postHash == postHash } ?: return
        val newLiked = !current.liked
        // Example: not liked with 4 likes becomes liked with 5. The floor at 0 keeps an unlike on
        // a count of 0 from going negative.
        val newCount = (current.likesCount + if (newLiked) 1 else -1).coerceAtLeast(0)
        updatePost(postHash) { it.copy(liked = newLiked, likesCount = newCount) }
        viewModelScope.launch {
            // On success the server's liked flag and count replace the guessed values.
            runCatching { repository.toggleLike(postHash) }
                .onSuccess { (liked, likesCount) ->
                    updatePost(postHash) { it.copy(liked = liked, likesCount = likesCount) }
                }
                .onFailure {
                    // Rolls back to the values captured before the change, overwriting any later
                    // edit to the same post.
                    val oldLiked = current.liked
                    val oldCount = current.likesCount
                    updatePost(postHash) { it.copy(liked = oldLiked, likesCount = oldCount) }
                }
        }
    }

    fun toggleMusicSave(postHash: String) {
        val current = _state.value.posts.find { it.postHash == postHash } ?: return
        // Posts without music are ignored.
        val music = current.music ?: return
        val newSaved = !music.isSaved
        updatePost(postHash) {
            it.copy(music = music.copy(isSaved = newSaved))
        }
        viewModelScope.launch {
            runCatching { repository.toggleMusicSave(postHash) }
                .onSuccess { saved ->
                    updatePost(postHash) {
                        // Changes the post's current music object, so if music has since become
                        // null it stays null.
                        it.copy(music = it.music?.copy(isSaved = saved))
                    }
                }
                .onFailure {
                    updatePost(postHash) {
                        // Puts back the whole music object captured before the toggle.
                        it.copy(music = music)
                    }
                }
        }
    }

    fun toggleBookmark(postHash: String) {
        val current = _state.value.posts.find { it.postHash == postHash } ?: return
        val newBookmarked = !current.bookmarked
        updatePost(postHash) { it.copy(bookmarked = newBookmarked) }
        viewModelScope.launch {
            runCatching { repository.toggleBookmark(postHash) }
                .onSuccess { bookmarked ->
                    updatePost(postHash) { it.copy(bookmarked = bookmarked) }
                }
                .onFailure {
                    // Restores the bookmark state read before the toggle.
                    updatePost(postHash) { it.copy(bookmarked = current.bookmarked) }
                }
        }
    }

    /**
     * Nothing changes locally until the server answers; on failure the vote is dropped silently
     * and the poll keeps its old state.
     */
    fun votePoll(postHash: String, optionIds: List<Int>) {
        viewModelScope.launch {
            runCatching { repository.votePoll(postHash, optionIds) }
                .onSuccess { poll ->
                    updatePost(postHash) { it.copy(poll = poll) }
                }
        }
    }

    /**
     * Removes the post from the local list only; no repository call is made.
     */
    fun removePost(postHash: String) {
        _state.update { current ->
            current.copy(posts = current.posts.filterNot { it.postHash == postHash })
        }
    }

    /**
     * Applies transform to each post with this hash; if none matches, the list keeps the same
     * content.
     */
    fun updatePost(postHash: String, transform: (FeedPostUi) -> FeedPostUi) {
        _state.update { current ->
            current.copy(
                posts = current.posts.map { post ->
                    if (post.postHash == postHash) transform(post) else post
                },
            )
        }
    }

    /**
     * The new post goes first, then dedupePostsByHash filters by hash, so a post that is already
     * listed does not appear twice.
     */
    fun prependPost(post: FeedPostUi) {
        _state.update { current ->
            current.copy(
                posts = FeedMappers.dedupePostsByHash(listOf(post) + current.posts),
            )
        }
    }

    fun deleteAvatar() {
        // The same uploadingAvatar flag guards uploadAvatar, so a delete and an upload cannot run
        // at once.
        if (_state.value.uploadingAvatar) return
        _state.update { it.copy(uploadingAvatar = true) }
        viewModelScope.launch {
            runCatching { avatarRepository.deleteAvatar() }
                .onSuccess {
                    // An empty URL is stored as the avatar after a delete.
                    updateAvatarUrl("")
                    _state.update {
                        it.copy(uploadingAvatar = false, snackbar = msg(R.string.profile_snackbar_avatar_removed))
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(uploadingAvatar = false, snackbar = e.message)
                    }
                }
        }
    }

    fun uploadAvatar(jpegBytes: ByteArray) {
        if (_state.value.uploadingAvatar) return
        _state.update { it.copy(uploadingAvatar = true) }
        viewModelScope.launch {
            // The URL returned by the upload becomes the profile's avatar.
            runCatching { avatarRepository.uploadAvatar(jpegBytes) }
                .onSuccess { url ->
                    updateAvatarUrl(url)
                    _state.update {
                        it.copy(uploadingAvatar = false, snackbar = msg(R.string.profile_snackbar_avatar_updated))
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(uploadingAvatar = false, snackbar = e.message)
                    }
                }
        }
    }

    private fun updateAvatarUrl(url: String) {
        _state.update { current ->
            val data = current.data ?: return@update current
            current.copy(data = data.copy(avatarUrl = url))
        }
    }

    // Minimal profile built from the stored session when the profile can't be loaded.
    private fun fallbackFromSession(session: SavedSession): ProfileUiData {
        // A blank stored name falls back to a fixed default, so name is never empty.
        val name = session.userName.ifBlank { "Пользователь" }
        val username = session.username.trim().removePrefix("@")
        // limit = 2 keeps everything after the first space together: "Anna Maria Ivanova" gives
        // "Anna" and "Maria Ivanova"; a single word leaves the second part empty.
        val parts = name.split(" ", limit = 2)
        // Positional arguments. The handle is "@anna" when a username is stored, otherwise "@user"
        // plus the user id, such as "@user42". The initial is the upper-cased first character of
        // name.
        return ProfileUiData(
            name,
            if (username.isNotEmpty()) "@$username" else "@user${session.userId}",
            username.ifBlank { "user" },
            parts.getOrElse(0) { "" },
            parts.getOrElse(1) { "" },
            name.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
            "",
            null,
            "0",
            "—",
            "—",
            false,
            0,
        )
    }

    /**
     * Passes the constructor arguments straight to a new ProfileViewModel.
     */
    class Factory(
        private val session: SavedSession,
        private val repository: FeedRepository,
        private val sessionStore: SessionStore,
        private val avatarRepository: AvatarRepository,
        private val appContext: Context,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a ProfileViewModel whatever class is requested; the cast is unchecked, so a
            // request for another type fails only where the result is used.
            return ProfileViewModel(session, repository, sessionStore, avatarRepository, appContext) as T
        }
    }
}
