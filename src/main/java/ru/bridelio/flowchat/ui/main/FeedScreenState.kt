/*
 * Holds everything the feed screen shows in one immutable value, covering the post list and
 * paging, sort mode, the composer, notifications, search, discover channels and cached-data
 * display. Being a data class with only vals, a change means building a new instance, for example
 * with copy(). Nullable post hashes and targets are null while no matching dialog or action is
 * active.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.DiscoverChannelUi
import ru.bridelio.flowchat.data.FeedComposeDraft
import ru.bridelio.flowchat.data.FeedNotificationUi
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedReportTarget
import ru.bridelio.flowchat.data.FeedSortMode

/**
 * With no arguments, the defaults describe the screen before its first load: loading and hasMore
 * are true, while posts, notifications and discover channels are empty.
 */
data class FeedScreenState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val sortMode: FeedSortMode = FeedSortMode.RECOMMENDED,
    val posts: List<FeedPostUi> = emptyList(),
    val hasMore: Boolean = true,
    val error: String? = null,
    val snackbar: String? = null,
    val composer: FeedComposerState = FeedComposerState(),
    val deleteConfirmPostHash: String? = null,
    val reportTarget: FeedReportTarget? = null,
    val repostPostHash: String? = null,
    val analyticsPostHash: String? = null,
    val scheduleDraft: FeedComposeDraft? = null,
    val unreadNotifications: Int = 0,
    val notificationsPanelOpen: Boolean = false,
    val notificationsLoading: Boolean = false,
    val notifications: List<FeedNotificationUi> = emptyList(),
    val searchOpen: Boolean = false,
    val searchQuery: String = "",
    val searchLoading: Boolean = false,
    val searchActive: Boolean = false,
    val discoverChannels: List<DiscoverChannelUi> = emptyList(),
    val discoverLoading: Boolean = false,
    val discoverFollowsAvailable: Boolean = false,
    val showingCachedData: Boolean = false,
    val highlightPostHash: String? = null
)
