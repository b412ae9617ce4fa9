/*
 * Renders the feed tab by reading FeedViewModel state and picking one body: the discover list, a
 * search spinner, a loading or empty surface, or a lazy list of post cards. Dialogs and sheets
 * open and close according to nullable fields in that state. Effects run beside the UI: they show
 * and clear snackbars, scroll to a highlighted post, ask for more posts near the end of the list,
 * prefetch photos while scrolling, and report scroll direction through onChromeVisibility. User
 * actions go back through viewModel methods, and comments and analytics load through repository
 * function references. Only the open post menu is kept as local state.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.LocalImageLoader
import coil.size.Size
import kotlin.math.abs
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.DiscoverChannelUi
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.ui.components.ChatWallpaperBackground
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatPullToRefresh
import ru.bridelio.flowchat.ui.components.PullRefreshScrollSurface
import ru.bridelio.flowchat.ui.components.FlowChatEmptyState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * The callbacks default to no-ops. wallpaperUrl is trimmed before use, so a blank or
 * whitespace-only value draws no wallpaper background.
 */
@Composable
fun FeedTab(
    viewModel: FeedViewModel,
    repository: FeedRepository,
    httpClient: OkHttpClient,
    wallpaperUrl: String = "",
    onAuthorClick: (String) -> Unit = {},
    onMentionClick: (String) -> Unit = {},
    onPostLinkClick: (String) -> Unit = {},
    onChromeVisibility: (Boolean) -> Unit = {},
) {
    // The State object is kept alongside the delegated value because FeedTabSortContent and
    // FeedEmptyContent receive screenState itself rather than a snapshot of it.
    val screenState = viewModel.state.collectAsState()
    val state by screenState
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds the post whose menu sheet is open, and null means no sheet. List items set it through
    // onOpenPostMenu, and the sheet's onDismiss clears it. The view model never sees this value.
    var highlightedPost by remember { mutableStateOf<FeedPostUi?>(null) }

    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed, and only
    // then is the message cleared in the view model. Clearing resets the key to null, so setting
    // the same text again later changes the key and shows it again.
    LaunchedEffect(state.snackbar) {
        val message = state.snackbar ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearSnackbar()
    }

    // If the target hash is not among the loaded posts, nothing scrolls and the hash stays set
    // until the key changes. Example: sort tabs and the cached banner are both shown and the post
    // sits at index 3, so the list scrolls to item 5. The offset conditions must match the header
    // items added in the LazyColumn below.
    LaunchedEffect(state.highlightPostHash) {
        val targetHash = state.highlightPostHash ?: return@LaunchedEffect
        val index = state.posts.indexOfFirst { it.postHash == targetHash }
        if (index >= 0) {
            // Skip the header items (sort tabs, cached banner) that precede the posts.
            val offset = (if (!state.searchOpen && !state.searchActive) 1 else 0) +
                (if (state.showingCachedData) 1 else 0)
            // The hash is cleared only after the scroll animation finishes. If the effect is
            // cancelled mid-scroll, the hash stays set.
            listState.animateScrollToItem(index + offset)
            viewModel.clearHighlightPostHash()
        }
    }

    // derivedStateOf makes readers react only when the boolean flips, not on every layout pass.
    // totalItemsCount includes the header and loading-more items. Example: with 20 items and last
    // visible index 17, 17 >= 17 gives true. With an empty layout, 0 >= -3 is also true.
    val shouldLoadMore by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= layoutInfo.totalItemsCount - 3
        }
    }
    // The effect restarts on each flip but calls loadMore only on a flip to true. While the flag
    // stays true, loadMore is not called again.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) viewModel.loadMore()
    }

    val imageLoader = LocalImageLoader.current
    // The prefetch request is a square as wide as the screen, with a 480 px floor. A 1080 px
    // screen gives 1080x1080, and a 400 px screen gives 480x480.
    val prefetchSize = remember(context) {
        val width = context.resources.displayMetrics.widthPixels.coerceAtLeast(480)
        Size(width, width)
    }
    // Lets the long-running prefetch effect read the latest posts without being restarted each
    // time the list changes.
    val postsPrefetch by rememberUpdatedState(state.posts)
    // lastPrefetchIndex and the prefetched set live inside the effect and start fresh whenever
    // listState or prefetchSize changes. The same set is passed to every call made by this effect.
    LaunchedEffect(listState, prefetchSize) {
        var lastPrefetchIndex = -1
        val prefetched = mutableSetOf<String>()
        snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
            .collect { (isScrolling, firstIndex) ->
                if (!isScrolling || postsPrefetch.isEmpty()) return@collect
                // Prefetching runs only while a scroll is in progress and only when the first
                // visible index moves. Scrolling within one item does not repeat the call. That
                // index counts header items too.
                if (firstIndex == lastPrefetchIndex) return@collect
                lastPrefetchIndex = firstIndex
                prefetchFeedPhotoUrls(
                    imageLoader = imageLoader,
                    posts = postsPrefetch,
                    firstVisibleIndex = firstIndex,
                    context = context,
                    requestSize = prefetchSize,
                    alreadyPrefetched = prefetched,
                )
            }
    }

    // Reports whether the surrounding chrome should show. At the very top (index 0, offset 0) it
    // always shows. A change of first item shows it when moving toward the top and hides it
    // otherwise.
    LaunchedEffect(listState) {
        var lastIndex = 0
        var lastOffset = 0
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                if (index == 0 && offset == 0) {
                    onChromeVisibility(true)
                } else if (index != lastIndex) {
                    onChromeVisibility(index < lastIndex)
                } else {
                    // Within one item, only a move of more than 4 px counts, and a negative delta
                    // shows the chrome. lastOffset is updated on every emission, so a slow drag of
                    // 3 px per frame never triggers. Example: 100 to 110 hides the chrome, while
                    // 100 to 103 does nothing.
                    val delta = offset - lastOffset
                    if (abs(delta) > 4) {
                        onChromeVisibility(delta < 0)
                    }
                }
                lastIndex = index
                lastOffset = offset
            }
    }

    // Dismiss-post and hide-author are passed as null for the user's own posts. Share-to-chat
    // sends the post hash out through onPostLinkClick rather than through the view model.
    highlightedPost?.let { post ->
        FeedPostMenuSheet(
            post = post,
            onDismiss = { highlightedPost = null },
            onEdit = { viewModel.openComposerForEdit(post) },
            onAnalytics = { viewModel.openAnalytics(post.postHash) },
            onDelete = { viewModel.requestDeletePost(post.postHash) },
            onReport = { viewModel.openReport(post.postHash) },
            onRepost = { viewModel.openRepost(post.postHash) },
            onShareToChat = { onPostLinkClick(post.postHash) },
            onDismissPost = if (post.isMine) null else ({ viewModel.dismissPost(post.postHash) }),
            onHideAuthor = if (post.isMine) null else ({ viewModel.hideAuthor(post.authorHash) }),
        )
    }

    // The delete, report and repost dialogs receive no post hash. The view model keeps the target,
    // and each dialog shows while its state field is non-null.
    if (state.deleteConfirmPostHash != null) {
        FeedDeleteConfirmDialog(
            onConfirm = viewModel::confirmDeletePost,
            onDismiss = viewModel::dismissDeleteConfirm,
        )
    }

    state.reportTarget?.let {
        FeedReportDialog(
            onSubmit = viewModel::submitReport,
            onDismiss = viewModel::dismissReport,
        )
    }

    if (state.repostPostHash != null) {
        FeedRepostDialog(
            onConfirm = viewModel::confirmRepost,
            onDismiss = viewModel::dismissRepost,
        )
    }

    // Analytics for the chosen post are fetched by the dialog through the repository function
    // reference.
    state.analyticsPostHash?.let { postHash ->
        FeedAnalyticsDialog(
            postHash = postHash,
            onDismiss = viewModel::dismissAnalytics,
            loadAnalytics = repository::loadPostAnalytics,
        )
    }

    // The composer is always composed, and its visibility is passed as a flag. Edit mode is
    // inferred from editingPostHash being set. Publishing also hands over the Context.
    FeedComposerSheet(
        visible = state.composer.visible,
        isEdit = state.composer.editingPostHash != null,
        initialText = state.composer.initialText,
        publishing = state.composer.publishing,
        onDismiss = viewModel::dismissComposer,
        onPublish = { draft -> viewModel.publishPost(context, draft) },
        onSaveDraft = viewModel::saveComposerDraft,
        onSchedule = viewModel::requestSchedulePost,
    )

    // Shown while a scheduled draft is pending. Confirm passes the chosen trigger time together
    // with the Context to the view model.
    if (state.scheduleDraft != null) {
        FeedScheduleDialog(
            onConfirm = { triggersAt -> viewModel.confirmSchedulePost(context, triggersAt) },
            onDismiss = viewModel::cancelSchedulePost,
        )
    }

    // Must stay in step with the offset calculation in the highlight effect, because both decide
    // whether the sort-tabs item exists.
    val showSortTabs = !state.searchOpen && !state.searchActive
    // The full screen height in dp is passed to the empty content as pullRefreshMinHeight.
    val refreshMinHeight = LocalConfiguration.current.screenHeightDp.dp
    val wallpaper = wallpaperUrl.trim()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (wallpaper.isNotEmpty()) {
            ChatWallpaperBackground(
                wallpaperUrl = wallpaper,
                chatHash = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(modifier = Modifier.fillMaxSize()) {
            if (state.searchOpen) {
                FeedSearchTopBar(
                    query = state.searchQuery,
                    showResults = state.searchActive,
                    onQueryChange = viewModel::setSearchQuery,
                    onClose = viewModel::closeSearchOverlay,
                    onClear = viewModel::clearSearch,
                )
            }

            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The refresh indicator is hidden while search is open or active, even if a reload
                // is running. A pull still calls reload.
                FlowChatPullToRefresh(
                    refreshing = state.refreshing && !state.searchOpen && !state.searchActive,
                    onRefresh = viewModel::reload,
                    modifier = Modifier.fillMaxSize(),
                ) {
                // Branch order matters. Discover wins when search is open but not active and the
                // trimmed query has fewer than 2 characters; for example, "a " trims to length 1
                // and shows discover. Spinners and empty content appear only when no posts are
                // loaded. With posts present, the list shows even while loading.
                when {
                    state.searchOpen && !state.searchActive && state.searchQuery.trim().length < 2 -> {
                        FeedDiscoverSection(
                            channels = state.discoverChannels,
                            loading = state.discoverLoading,
                            followsAvailable = state.discoverFollowsAvailable,
                            onFollowClick = viewModel::toggleDiscoverFollow,
                            onAuthorClick = onAuthorClick,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    state.searchLoading && state.posts.isEmpty() -> {
                        PullRefreshScrollSurface {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(24.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = FlowChatLightColors.primary)
                            }
                        }
                    }
                    state.loading && state.posts.isEmpty() -> {
                        PullRefreshScrollSurface {
                            FeedTabSortContent(
                                showSortTabs = showSortTabs,
                                viewModel = viewModel,
                                state = screenState,
                            )
                        }
                    }
                    state.posts.isEmpty() -> {
                        PullRefreshScrollSurface {
                            FeedEmptyContent(
                                pullRefreshMinHeight = refreshMinHeight,
                                showSortTabs = showSortTabs,
                                viewModel = viewModel,
                                state = screenState,
                            )
                        }
                    }
                    else ->
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Header item keys are fixed strings. They must not equal any
                            // postHash, because LazyColumn requires unique keys.
                            if (showSortTabs) {
                                item(key = "feed_sort_tabs") {
                                    FeedSortTabs(selected = state.sortMode, onSelect = viewModel::setSortMode)
                                }
                            }
                            if (state.showingCachedData) {
                                item(key = "feed_cached_banner") {
                                    Text(
                                        text = stringResource(R.string.feed_offline_cached),
                                        color = FlowChatLightColors.textMuted,
                                        fontSize = 12.sp,
                                        fontFamily = interFontFamily,
                                        modifier = Modifier.padding(bottom = 4.dp),
                                    )
                                }
                            }
                            // The list is captured once so that count, key and contentType all
                            // index the same snapshot. postHash must be unique across posts
                            // because it is the item key.
                            val posts = state.posts
                            // The content type is picked by priority: photos first, then music,
                            // then poll, then text. A post with both photos and a poll counts as
                            // "feed_photo". Items of the same type can reuse each other's
                            // compositions.
                            items(
                                count = posts.size,
                                key = { index -> posts[index].postHash },
                                contentType = { index ->
                                    val post = posts[index]
                                    when {
                                        post.photoUrls.isNotEmpty() -> "feed_photo"
                                        post.music != null -> "feed_music"
                                        post.poll != null -> "feed_poll"
                                        else -> "feed_text"
                                    }
                                },
                            ) { index ->
                                val post = posts[index]
                                FeedPostListItem(
                                    ui = post,
                                    viewModel = viewModel,
                                    repository = repository,
                                    httpClient = httpClient,
                                    onAuthorClick = onAuthorClick,
                                    onMentionClick = onMentionClick,
                                    onOpenPostMenu = { selected ->
                                        highlightedPost = selected
                                    },
                                    onShareCopied = {
                                        scope.launch {
                                            snackbarHostState.showSnackbar(
                                                context.getString(R.string.feed_share_copied),
                                            )
                                        }
                                    },
                                    onPhotoDownloaded = {
                                        scope.launch {
                                            snackbarHostState.showSnackbar(
                                                context.getString(R.string.chat_photo_downloaded),
                                            )
                                        }
                                    },
                                    onPhotoDownloadError = { message ->
                                        scope.launch {
                                            snackbarHostState.showSnackbar(message)
                                        }
                                    },
                                )
                            }
                            // The spinner item adds one to totalItemsCount, which shifts the
                            // load-more threshold by one item.
                            if (state.loadingMore) {
                                item(key = "loading_more") {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        CircularProgressIndicator(color = FlowChatLightColors.primary)
                                    }
                                }
                            }
                        }
                }
                }
                // The snackbar sits inside the weighted box, so it anchors to the bottom of the
                // list area below any search bar.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                )
            }
        }
    }
}

/**
 * Adapts one post to FeedPostCard, binding every action to this post's hash. Like, bookmark,
 * music, poll and comment-count changes go to the view model, while comments load and post
 * straight through the repository. The menu opens through onOpenPostMenu with the whole post. A
 * comment action ignores its first argument and opens a report for the given comment hash.
 */
@Composable
internal fun FeedPostListItem(
    ui: FeedPostUi,
    viewModel: FeedViewModel,
    repository: FeedRepository,
    httpClient: OkHttpClient,
    onAuthorClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onOpenPostMenu: (FeedPostUi) -> Unit,
    onShareCopied: () -> Unit,
    onPhotoDownloaded: () -> Unit,
    onPhotoDownloadError: (String) -> Unit,
) {
    val context = LocalContext.current
    val postHash = ui.postHash
    FeedPostCard(
        post = ui,
        httpClient = httpClient,
        onLikeClick = { viewModel.toggleLike(postHash) },
        onBookmarkClick = { viewModel.toggleBookmark(postHash) },
        onShareClick = { shareFeedPost(context, postHash, onShareCopied) },
        onMoreClick = { onOpenPostMenu(ui) },
        onCommentCountClick = { count -> viewModel.onCommentCountChanged(postHash, count) },
        loadComments = repository::loadComments,
        sendComment = repository::postComment,
        onMusicClick = { viewModel.toggleMusicSave(postHash) },
        onPollVote = { optionIds -> viewModel.votePoll(postHash, optionIds) },
        onAuthorClick = onAuthorClick,
        onLinkClick = onMentionClick,
        onCommentAction = { _, commentHash -> viewModel.openReportComment(postHash, commentHash) },
        onPhotoDownloaded = onPhotoDownloaded,
        onPhotoDownloadError = onPhotoDownloadError,
    )
}

/**
 * The title is always the first item. Below it comes exactly one of these: a spinner when loading
 * with no channels, the empty text when the list is empty, or one row per channel keyed by
 * userHash. While a reload runs with channels already present, the rows stay shown without a
 * spinner.
 */
@Composable
private fun FeedDiscoverSection(
    channels: List<DiscoverChannelUi>,
    loading: Boolean,
    followsAvailable: Boolean,
    onFollowClick: (String) -> Unit,
    onAuthorClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pulled up into FeedTab's pull-to-refresh content, so this list fills the area given by the
    // caller's modifier.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "discover_title") {
            Text(
                text = stringResource(R.string.discover_title),
                color = FlowChatLightColors.textDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        }
        when {
            loading && channels.isEmpty() ->
                item(key = "discover_loading") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = FlowChatLightColors.primary)
                    }
                }
            channels.isEmpty() ->
                item(key = "discover_empty") {
                    Text(
                        text = stringResource(R.string.discover_empty),
                        color = FlowChatLightColors.textMuted,
                        fontSize = 14.sp,
                        fontFamily = interFontFamily,
                    )
                }
            else ->
                itemsIndexed(
                    items = channels,
                    key = { _, channel -> channel.userHash },
                ) { _, channel ->
                    FeedDiscoverChannelRow(
                        channel = channel,
                        showFollow = followsAvailable,
                        onClick = { onAuthorClick(channel.userHash) },
                        onFollowClick = { onFollowClick(channel.userHash) },
                    )
                }
        }
    }
}

/**
 * A tap anywhere on the row opens the author through onClick. The follow button appears only when
 * showFollow is true, and its label switches between unfollow and follow based on isFollowing.
 */
@Composable
internal fun FeedDiscoverChannelRow(
    channel: DiscoverChannelUi,
    showFollow: Boolean,
    onClick: () -> Unit,
    onFollowClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 22 dp corner radius on a 44 dp square clips the avatar into a circle.
        FlowChatAsyncImage(
            model = channel.avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(22.dp)),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = channel.displayName,
                color = FlowChatLightColors.textDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
            )
            // The subtitle is built inline from username and followersCount rather than taken from
            // a string resource.
            Text(
                text = "@${channel.username} · ${channel.followersCount} подписчиков",
                color = FlowChatLightColors.textMuted,
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
        }
        if (showFollow) {
            OutlinedButton(onClick = onFollowClick) {
                Text(
                    text = when {
                        channel.isFollowing -> stringResource(R.string.profile_unfollow)
                        else -> stringResource(R.string.profile_follow)
                    },
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Wraps FlowChatEmptyState with a fixed newspaper emoji as its icon. The subtitle is optional and
 * passed through as is.
 */
@Composable
internal fun FeedEmptyState(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    FlowChatEmptyState(
        icon = { Text("📰", fontSize = 40.sp) },
        title = title,
        subtitle = subtitle,
        modifier = modifier,
    )
}
