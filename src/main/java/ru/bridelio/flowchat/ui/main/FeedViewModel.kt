/*
 * Keeps one FeedScreenState flow for the feed screen and changes it in response to user actions,
 * mostly by copying the state and calling FeedRepository inside viewModelScope. Posts come first
 * from FeedListCache, are then replaced by a fresh first page, and grow through paging that
 * nextOffset tracks. A search swaps the post list for its results, and clearing it reloads the
 * feed. The searchActive flag blocks reload and loadMore while results are shown. Likes, bookmarks
 * and music saves change the UI first and then settle on the server's answer or roll back, while
 * failures become snackbar text in the chosen app language.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.FeedComposeDraft
import ru.bridelio.flowchat.data.FeedListCache
import ru.bridelio.flowchat.data.FeedMappers
import ru.bridelio.flowchat.data.FeedNotificationUi
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedReportTarget
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.FeedSortMode
import ru.bridelio.flowchat.data.searchPosts
import ru.bridelio.flowchat.ui.withAppLanguage

class FeedViewModel(
    internal val repository: FeedRepository,
    private val feedListCache: FeedListCache,
    private val appContext: Context,
) : ViewModel() {
    /**
     * All changes go through update, which applies each copy atomically against the latest value;
     * state is the read-only view of the same flow.
     */
    internal val _state = MutableStateFlow(FeedScreenState())
    val state: StateFlow<FeedScreenState> = _state.asStateFlow()

    /**
     * Offset for the next loadMore request. reload resets it to 0 and then sets it to the first
     * page's size. For example, a first page of 20 posts gives 20, and a further page of 20 gives
     * 40.
     */
    private var nextOffset = 0
    /**
     * Used only by msg to pick the snackbar string language; stays RU until setAppLanguage is
     * called.
     */
    private var appLanguage: AppLanguage = AppLanguage.RU
    /**
     * The pending debounced search. Each new query and clearSearch cancel it, so only the latest
     * query runs.
     */
    private var searchJob: Job? = null
    /** The post last opened by its link; the next first page that lands keeps it on top. */
    private var linkedPostHash: String? = null

    /**
     * The cached list is shown first and the network page replaces it. If the cache had posts,
     * initialLoading is false and the reload shows a refresh indicator instead of a full loader.
     * The badge request runs in parallel.
     */
    init {
        viewModelScope.launch {
            val cached = feedListCache.load(_state.value.sortMode)
            if (cached != null) {
                // Only matters until reload finishes, because reload sets the offset again from
                // the fresh page.
                nextOffset = cached.posts.size
                _state.update {
                    it.copy(
                        posts = cached.posts,
                        hasMore = cached.hasMore,
                        loading = false,
                        error = null,
                        showingCachedData = cached.posts.isNotEmpty(),
                    )
                }
            }
            reload(initialLoading = _state.value.posts.isEmpty())
        }
        refreshNotificationBadge()
    }

    fun setAppLanguage(language: AppLanguage) {
        appLanguage = language
    }

    /**
     * Resolves the string through a context wrapped with appLanguage, so snackbars follow the
     * in-app language rather than the system one.
     */
    private fun msg(resId: Int): String =
        appContext.withAppLanguage(appLanguage).getString(resId)

    fun clearSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }

    fun setSortMode(mode: FeedSortMode) {
        // Picking the current mode again does nothing and starts no fetch.
        if (_state.value.sortMode == mode) return
        // The mode changes before the search is cleared, so the reload it starts uses the new mode.
        _state.update { it.copy(sortMode = mode) }
        if (_state.value.searchActive) clearSearch()
        // If the new mode has no cache, the previous mode's posts stay on screen and the reload
        // below runs as a refresh, not a full load.
        viewModelScope.launch {
            val cached = feedListCache.load(mode)
            if (cached != null) {
                nextOffset = cached.posts.size
                _state.update {
                    it.copy(
                        posts = cached.posts,
                        hasMore = cached.hasMore,
                        loading = false,
                        error = null,
                    )
                }
            }
            reload(initialLoading = _state.value.posts.isEmpty())
        }
    }

    fun reload() {
        // Ignored while search results are shown, since a page would overwrite them.
        if (_state.value.searchActive) return
        reload(initialLoading = _state.value.posts.isEmpty())
    }

    private fun reload(initialLoading: Boolean) {
        if (_state.value.searchActive) return
        // The mode is read before launching, so the page fetched and the cache entry saved both
        // belong to the mode that was current at call time.
        val mode = _state.value.sortMode
        viewModelScope.launch {
            nextOffset = 0
            _state.update {
                it.copy(
                    loading = initialLoading,
                    refreshing = !initialLoading,
                    error = null,
                )
            }
            // Always fetches from offset 0, so the result replaces the list instead of appending
            // to it.
            runCatching { repository.loadFeed(offset = 0, sortMode = mode) }
                .onSuccess { page ->
                    nextOffset = page.posts.size
                    _state.update {
                        // A post opened by its link (openPostByHash) stays on top of the page, even
                        // once the screen has scrolled to it and cleared the highlight.
                        val linked = it.posts.firstOrNull { post -> post.postHash == linkedPostHash }
                        it.copy(
                            loading = false,
                            refreshing = false,
                            posts = listOfNotNull(linked) + page.posts.filterNot { post -> post.postHash == linked?.postHash },
                            hasMore = page.hasMore,
                            error = null,
                            showingCachedData = false,
                        )
                    }
                    // Cleared after the first page that lands, so later reloads no longer pin the
                    // post.
                    linkedPostHash = null
                    // Empty pages are not cached, so an earlier non-empty cache entry for this
                    // mode is kept.
                    if (page.posts.isNotEmpty()) {
                        feedListCache.save(mode, page.posts, page.hasMore)
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = error.message,
                            posts = if (it.posts.isNotEmpty()) it.posts else emptyList(),
                        )
                    }
                }
        }
    }

    fun loadMore() {
        val current = _state.value
        // Skips while search results are shown, during the first load, during another page fetch,
        // or when the server reported no further pages.
        if (current.searchActive || current.loading || current.loadingMore || !current.hasMore) return
        val mode = current.sortMode
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            runCatching { repository.loadFeed(offset = nextOffset, sortMode = mode) }
                .onSuccess { page ->
                    nextOffset += page.posts.size
                    _state.update {
                        it.copy(
                            loadingMore = false,
                            posts = FeedMappers.dedupePostsByHash(it.posts + page.posts),
                            hasMore = page.hasMore,
                        )
                    }
                }
                .onFailure {
                    // A failed page only clears the flag. hasMore stays true, so the next scroll
                    // to the end tries again.
                    _state.update { it.copy(loadingMore = false) }
                }
        }
    }

    fun toggleLike(postHash: String) {
        val post = _state.value.posts.firstOrNull { it.postHash == postHash } ?: return
        val optimisticLiked = !post.liked
        // Example: with likesCount 0 and liked already true, unliking gives -1, which is clamped
        // to 0. The server's answer then replaces these values.
        val optimisticCount = (post.likesCount + if (optimisticLiked) 1 else -1).coerceAtLeast(0)
        updatePost(postHash) {
            it.copy(liked = optimisticLiked, likesCount = optimisticCount)
        }
        // On success the server's liked state and count overwrite the optimistic guess. On failure
        // the values captured before the tap are restored, not whatever the post holds by then.
        viewModelScope.launch {
            runCatching { repository.toggleLike(postHash) }
                .onSuccess { (liked, likesCount) ->
                    updatePost(postHash) {
                        it.copy(liked = liked, likesCount = likesCount)
                    }
                }
                .onFailure { error ->
                    updatePost(postHash) {
                        it.copy(liked = post.liked, likesCount = post.likesCount)
                    }
                    showError(error)
                }
        }
    }

    fun toggleBookmark(postHash: String) {
        val post = _state.value.posts.firstOrNull { it.postHash == postHash } ?: return
        val optimisticValue = !post.bookmarked
        // Flips the bookmark at once. The server result or a rollback to the captured value
        // follows in the same way as toggleLike.
        updatePost(postHash) { it.copy(bookmarked = optimisticValue) }
        viewModelScope.launch {
            runCatching { repository.toggleBookmark(postHash) }
                .onSuccess { saved ->
                    updatePost(postHash) { it.copy(bookmarked = saved) }
                    showMessage(
                        if (saved) R.string.feed_snackbar_bookmarked
                        else R.string.feed_snackbar_bookmark_removed,
                    )
                }
                .onFailure { error ->
                    updatePost(postHash) { it.copy(bookmarked = post.bookmarked) }
                    showError(error)
                }
        }
    }

    fun openComposer() {
        // Opens a fresh composer first so the sheet appears without waiting for the saved draft.
        _state.update { it.copy(composer = FeedComposerState(visible = true)) }
        viewModelScope.launch {
            runCatching { repository.loadPostDraft() }
                .onSuccess { draft ->
                    val text = draft?.optString("body")?.trim().orEmpty()
                    // The draft is applied only if the composer is still open, so a draft that
                    // arrives after dismissal does not reopen it. A failed draft load is ignored.
                    if (text.isNotEmpty() && _state.value.composer.visible) {
                        _state.update {
                            it.copy(
                                composer = it.composer.copy(initialText = text, visible = true),
                            )
                        }
                    }
                }
        }
    }

    /**
     * Fills the composer with the post's body and records editingPostHash. No saved draft is
     * loaded in this case.
     */
    fun openComposerForEdit(post: FeedPostUi) {
        _state.update {
            it.copy(
                composer = FeedComposerState(
                    visible = true,
                    editingPostHash = post.postHash,
                    initialText = post.body,
                ),
            )
        }
    }

    fun dismissComposer() {
        _state.update { it.copy(composer = FeedComposerState()) }
    }

    fun saveComposerDraft(draft: FeedComposeDraft) {
        viewModelScope.launch {
            runCatching {
                // Only the trimmed text comes from the draft. Visibility and comment permission
                // are always written as public and everyone.
                val json = org.json.JSONObject()
                    .put("body", draft.text.trim())
                    .put("feed_visibility", "public")
                    .put("feed_comments_from", "everyone")
                repository.savePostDraft(json)
            }.onSuccess {
                showMessage(R.string.feed_draft_saved)
            }.onFailure { error ->
                showError(error)
            }
        }
    }

    fun requestSchedulePost(draft: FeedComposeDraft) {
        // Closes the composer and keeps the draft until a publish time is confirmed or cancelled.
        _state.update {
            it.copy(
                scheduleDraft = draft,
                composer = FeedComposerState(),
            )
        }
    }

    fun cancelSchedulePost() {
        _state.update { it.copy(scheduleDraft = null) }
    }

    fun confirmSchedulePost(context: Context, publishAtEpochSec: Long) {
        val draft = _state.value.scheduleDraft ?: return
        viewModelScope.launch {
            runCatching { repository.schedulePost(context, draft, publishAtEpochSec) }
                .onSuccess {
                    // scheduleDraft is cleared only on success, so after a failure the same draft
                    // can be confirmed again.
                    _state.update { it.copy(scheduleDraft = null) }
                    showMessage(R.string.feed_scheduled_success)
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * Not optimistic: the post leaves the list only after the server accepts the dismissal.
     */
    fun dismissPost(postHash: String) {
        viewModelScope.launch {
            runCatching { repository.dismissPost(postHash) }
                .onSuccess {
                    _state.update { s -> s.copy(posts = s.posts.filterNot { it.postHash == postHash }) }
                    showMessage(R.string.feed_dismiss_done)
                }
                .onFailure { showError(it) }
        }
    }

    fun hideAuthor(authorHash: String) {
        viewModelScope.launch {
            runCatching { repository.hideAuthor(authorHash) }
                .onSuccess {
                    // Removes every loaded post by that author, not only the one the action was
                    // started from.
                    _state.update { s -> s.copy(posts = s.posts.filterNot { it.authorHash == authorHash }) }
                    showMessage(R.string.feed_hide_author_done)
                }
                .onFailure { showError(it) }
        }
    }

    fun publishPost(context: Context, draft: FeedComposeDraft) {
        // The publishing flag blocks a second publish while one is running. It is set before
        // launching, so the composer state passed on already has publishing = true.
        if (_state.value.composer.publishing) return
        _state.update { it.copy(composer = it.composer.copy(publishing = true)) }
        viewModelScope.launch {
            publishComposedPost(_state.value.composer, draft, context)
        }
    }

    fun openAnalytics(postHash: String) {
        // A non-null analyticsPostHash names the post whose analytics are requested;
        // dismissAnalytics sets it back to null.
        _state.update { it.copy(analyticsPostHash = postHash) }
    }

    fun dismissAnalytics() {
        _state.update { it.copy(analyticsPostHash = null) }
    }

    fun toggleMusicSave(postHash: String) {
        val post = _state.value.posts.firstOrNull { it.postHash == postHash } ?: return
        // Posts without music are ignored.
        val music = post.music ?: return
        val optimistic = !music.isSaved
        updatePost(postHash) { it.copy(music = music.copy(isSaved = optimistic)) }
        viewModelScope.launch {
            runCatching { repository.toggleMusicSave(postHash) }
                .onSuccess { saved ->
                    updatePost(postHash) { p ->
                        p.copy(music = p.music?.copy(isSaved = saved))
                    }
                    showMessage(
                        if (saved) R.string.feed_snackbar_music_saved
                        else R.string.feed_snackbar_music_removed,
                    )
                }
                .onFailure { error ->
                    updatePost(postHash) { it.copy(music = music) }
                    showError(error)
                }
        }
    }

    fun votePoll(postHash: String, optionIds: List<Int>) {
        viewModelScope.launch {
            // Not optimistic: the poll is replaced with the one the server returns, and nothing
            // changes locally on failure.
            runCatching { repository.votePoll(postHash, optionIds) }
                .onSuccess { poll ->
                    updatePost(postHash) { it.copy(poll = poll) }
                }
                .onFailure { showError(it) }
        }
    }

    fun requestDeletePost(postHash: String) {
        _state.update { it.copy(deleteConfirmPostHash = postHash) }
    }

    fun dismissDeleteConfirm() {
        _state.update { it.copy(deleteConfirmPostHash = null) }
    }

    fun confirmDeletePost() {
        // The hash is cleared before the request, so the confirm dialog closes at once. A failure
        // then only shows a snackbar and does not reopen the dialog.
        val postHash = _state.value.deleteConfirmPostHash ?: return
        _state.update { it.copy(deleteConfirmPostHash = null) }
        viewModelScope.launch {
            runCatching { repository.deletePost(postHash) }
                .onSuccess {
                    _state.update { s -> s.copy(posts = s.posts.filterNot { it.postHash == postHash }) }
                    showMessage(R.string.feed_snackbar_post_deleted)
                }
                .onFailure { showError(it) }
        }
    }

    fun openReport(postHash: String) {
        _state.update { it.copy(reportTarget = FeedReportTarget(postHash)) }
    }

    fun openReportComment(postHash: String, commentHash: String) {
        // commentHash marks a report about a comment. openReport leaves it unset, so the report is
        // about the post.
        _state.update { it.copy(reportTarget = FeedReportTarget(postHash, commentHash = commentHash)) }
    }

    fun dismissReport() {
        _state.update { it.copy(reportTarget = null) }
    }

    fun submitReport(reason: String, note: String) {
        // The target is captured and the sheet closed before sending, so a failure shows an error
        // without reopening the report sheet.
        val target = _state.value.reportTarget ?: return
        _state.update { it.copy(reportTarget = null) }
        viewModelScope.launch {
            runCatching {
                repository.reportPost(
                    postHash = target.postHash,
                    reason = reason,
                    note = note,
                    commentHash = target.commentHash,
                )
            }.onSuccess {
                showMessage(R.string.feed_snackbar_report_sent)
            }.onFailure { showError(it) }
        }
    }

    fun openRepost(postHash: String) {
        _state.update { it.copy(repostPostHash = postHash) }
    }

    fun dismissRepost() {
        _state.update { it.copy(repostPostHash = null) }
    }

    fun confirmRepost(caption: String) {
        val postHash = _state.value.repostPostHash ?: return
        _state.update { it.copy(repostPostHash = null) }
        viewModelScope.launch {
            runCatching { repository.repost(postHash, caption) }
                .onSuccess { post ->
                    _state.update { s ->
                        s.copy(posts = FeedMappers.dedupePostsByHash(listOf(post) + s.posts))
                    }
                    showMessage(R.string.feed_snackbar_repost_published)
                }
                .onFailure { showError(it) }
        }
    }

    fun onCommentCountChanged(postHash: String, count: Int) {
        // Local only: adjusts the count reported by the comments screen without a request.
        updatePost(postHash) { it.copy(commentsCount = count) }
    }

    fun refreshNotificationBadge() {
        viewModelScope.launch {
            // Only the unread count is used here, and failures are ignored so the badge keeps its
            // last value.
            runCatching { repository.loadNotifications() }
                .onSuccess { (_, unread) ->
                    _state.update { it.copy(unreadNotifications = unread) }
                }
        }
    }

    fun toggleNotificationsPanel() {
        val opening = !_state.value.notificationsPanelOpen
        if (opening) {
            // Opening the panel clears the badge immediately and closes the search overlay, so the
            // two never show together. Closing the overlay ends an active search, as in
            // toggleSearchOverlay.
            _state.update {
                it.copy(
                    notificationsPanelOpen = true,
                    searchOpen = false,
                    unreadNotifications = 0,
                )
            }
            if (_state.value.searchActive) clearSearch()
            // Loads the panel and marks everything read, matching the badge that was already
            // zeroed above.
            loadNotificationsPanel(markAllRead = true)
        } else {
            _state.update { it.copy(notificationsPanelOpen = false) }
        }
    }

    /**
     * Unlike the toggle, this only closes the panel and never opens or loads it.
     */
    fun closeNotificationsPanel() {
        _state.update { it.copy(notificationsPanelOpen = false) }
    }

    private fun loadNotificationsPanel(markAllRead: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(notificationsLoading = true) }
            runCatching { repository.loadNotifications() }
                .onSuccess { (notifications, unread) ->
                    if (markAllRead && unread > 0) {
                        // Each unread item is marked separately; a failed mark does not stop the rest
                        notifications.filter { !it.read }.forEach { n ->
                            runCatching { repository.markNotificationRead(n.id) }
                        }
                    }
                    _state.update {
                        it.copy(
                            notificationsLoading = false,
                            notifications = if (markAllRead) notifications.map { n -> n.copy(read = true) } else notifications,
                            unreadNotifications = if (markAllRead) 0 else unread,
                        )
                    }
                }
                .onFailure {
                    // The list from any earlier load stays as it was; only the spinner is cleared.
                    _state.update { s -> s.copy(notificationsLoading = false) }
                    showError(it)
                }
        }
    }

    fun clearAllNotifications() {
        viewModelScope.launch {
            runCatching { repository.clearAllNotifications() }
                .onSuccess {
                    // The local list is emptied only after the server confirms the clear.
                    _state.update { it.copy(notifications = emptyList(), unreadNotifications = 0) }
                }
                .onFailure { showError(it) }
        }
    }

    fun onNotificationClick(notification: FeedNotificationUi) {
        viewModelScope.launch {
            // handleNotificationClick is a suspend call, so it runs in viewModelScope.
            handleNotificationClick(notification)
        }
    }

    fun openPostByHash(postHash: String) {
        // Example: " ABC…" in uppercase with spaces becomes lowercase with the spaces trimmed.
        // Anything that is not exactly 64 hex characters is ignored without a message.
        val normalized = postHash.trim().lowercase(Locale.ROOT)
        if (!normalized.matches(Regex("^[a-f0-9]{64}$"))) return
        linkedPostHash = normalized
        viewModelScope.launch {
            // The highlight is set even when the post is already loaded, so the screen can scroll
            // to it.
            _state.update { it.copy(highlightPostHash = normalized) }
            val already = _state.value.posts.any { it.postHash == normalized }
            // An already-loaded post is not fetched or moved. The next successful reload puts it
            // on top through linkedPostHash.
            if (already) return@launch
            runCatching { repository.loadSinglePost(normalized) }
                .onSuccess { post ->
                    _state.update { s ->
                        s.copy(posts = listOf(post) + s.posts.filterNot { it.postHash == normalized })
                    }
                }
                .onFailure { showError(it) }
        }
    }

    fun clearHighlightPostHash() {
        _state.update { it.copy(highlightPostHash = null) }
    }

    fun toggleSearchOverlay() {
        val opening = !_state.value.searchOpen
        _state.update {
            it.copy(
                searchOpen = opening,
                notificationsPanelOpen = if (opening) false else it.notificationsPanelOpen,
            )
        }
        // Closing the overlay during an active search restores the normal feed through
        // clearSearch.
        if (!opening && _state.value.searchActive) clearSearch()
        if (opening) loadDiscoverChannels()
    }

    fun loadDiscoverChannels() {
        // Channels are fetched once: a non-empty list or a fetch in progress skips this call.
        // After a failure the list stays empty, so the next open tries again.
        if (_state.value.discoverChannels.isNotEmpty() || _state.value.discoverLoading) return
        _state.update { it.copy(discoverLoading = true) }
        viewModelScope.launch {
            runCatching { repository.loadDiscoverChannels() }
                .onSuccess { page ->
                    _state.update {
                        it.copy(
                            discoverLoading = false,
                            discoverChannels = page.channels,
                            discoverFollowsAvailable = page.followsAvailable,
                        )
                    }
                }
                .onFailure {
                    _state.update { s -> s.copy(discoverLoading = false) }
                }
        }
    }

    fun toggleDiscoverFollow(userHash: String) {
        viewModelScope.launch {
            // Not optimistic: the follow state and follower count for the channel come from the
            // server's reply.
            runCatching { repository.toggleFollow(userHash) }
                .onSuccess { (following, followersCount) ->
                    _state.update { s ->
                        s.copy(
                            discoverChannels = s.discoverChannels.map { ch ->
                                if (ch.userHash == userHash) {
                                    ch.copy(isFollowing = following, followersCount = followersCount)
                                } else {
                                    ch
                                }
                            },
                        )
                    }
                }
                .onFailure { showError(it) }
        }
    }

    fun closeSearchOverlay() {
        // Does nothing when search is already closed.
        if (!_state.value.searchOpen) return
        _state.update { it.copy(searchOpen = false) }
        if (_state.value.searchActive) clearSearch()
    }

    fun openHashtagSearch(tag: String) {
        // Example: "  #kotlin " and "kotlin" both become "#kotlin". An empty tag becomes "#",
        // which is too short to start a search.
        val normalized = "#" + tag.trim().removePrefix("#")
        _state.update { it.copy(searchOpen = true, notificationsPanelOpen = false) }
        setSearchQuery(normalized)
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Waits 380 ms, so typing quickly sends only the last query. A newer call cancels this
            // job during the delay.
            delay(380L)
            runSearchFromQuery(query)
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        // searchActive must be false before reload, or the reload guard would skip it.
        _state.update {
            it.copy(
                searchQuery = "",
                searchActive = false,
                searchLoading = false,
            )
        }
        reload()
    }

    private suspend fun runSearchFromQuery(query: String) {
        val trimmed = query.trim()
        // Queries under 2 characters after trimming, for example "a", end an active search and
        // reload the feed. Otherwise they do nothing.
        if (trimmed.length < 2) {
            if (_state.value.searchActive) {
                _state.update { it.copy(searchActive = false, searchLoading = false) }
                reload()
            }
            return
        }
        _state.update { it.copy(searchActive = true, searchLoading = true) }
        runCatching {
            // A query starting with # is sent as a hashtag lookup, and any other query as a text
            // search.
            if (trimmed.startsWith("#")) {
                repository.loadHashtagPosts(trimmed)
            } else {
                repository.searchPosts(trimmed)
            }
        }.onSuccess { posts ->
            nextOffset = posts.size
            _state.update {
                it.copy(
                    searchLoading = false,
                    posts = posts,
                    hasMore = false,
                    error = null,
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            _state.update {
                it.copy(
                    searchLoading = false,
                    error = error.message,
                )
            }
        }
    }

    /**
     * Applies transform to every post with the matching hash and leaves the rest unchanged. If
     * nothing matches, the list is unchanged.
     */
    internal fun updatePost(postHash: String, transform: (FeedPostUi) -> FeedPostUi) {
        _state.update { state ->
            state.copy(
                posts = state.posts.map { post ->
                    if (post.postHash == postHash) transform(post) else post
                },
            )
        }
    }

    internal fun showMessage(resId: Int) {
        _state.update { it.copy(snackbar = msg(resId)) }
    }

    internal fun showError(error: Throwable) {
        _state.update {
            it.copy(
                snackbar = (error as? ApiException)?.message
                    ?: error.message
                    ?: msg(R.string.feed_error_generic),
            )
        }
    }

    class Factory(
        private val repository: FeedRepository,
        private val feedListCache: FeedListCache,
        private val appContext: Context,
    ) : ViewModelProvider.Factory {
        /**
         * Builds FeedViewModel with the given repository, cache and context. The unchecked cast
         * assumes the requested class is FeedViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return FeedViewModel(repository, feedListCache, appContext) as T
        }
    }
}
