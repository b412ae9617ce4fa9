/*
 * Shows another author's profile as a full-screen overlay. AuthorProfileScreen gets a per-author
 * AuthorProfileViewModel, collects its state and FeedViewModel's, and shows a first-load spinner,
 * an error with retry, or a pull-to-refresh list. authorProfileLazyList fills a LazyListScope with
 * the header, the pinned posts and the author's posts, keyed through AuthorProfileItemKey. Each
 * post is drawn by AuthorProfilePostItem, whose actions go to FeedViewModel. Remembered states
 * (followSheetKind, menuPostHash) and the view model's analyticsOpen decide which sheet is open,
 * and loadAuthorAnalytics fetches the author totals on the IO dispatcher for the analytics sheet.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.AuthorAnalyticsRawCall
import ru.bridelio.flowchat.data.AuthorProfileUiData
import ru.bridelio.flowchat.data.FeedAnalyticsPointUi
import ru.bridelio.flowchat.data.FeedAuthorAnalyticsTopPostUi
import ru.bridelio.flowchat.data.FeedAuthorAnalyticsUi
import ru.bridelio.flowchat.data.FeedDateFormat
import ru.bridelio.flowchat.data.FeedJsonParser
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatEmptyState
import ru.bridelio.flowchat.ui.components.FlowChatPullToRefresh
import ru.bridelio.flowchat.ui.components.LocalReducedMotion
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Another user's profile, drawn over the tabs while MainScaffold's authorProfileHash is set: a
 * header with follow, message and share, the pinned posts, then the author's posts. Back (the
 * system gesture or the arrow) calls onBack. Post actions go through FeedViewModel like the feed;
 * showFeedDialogs draws FeedViewModel's report, repost and delete dialogs here when the tab below
 * (Feed or Profile draw them already) does not.
 */
@Composable
internal fun AuthorProfileScreen(
    authorHash: String,
    repository: FeedRepository,
    feedViewModel: FeedViewModel,
    httpClient: OkHttpClient,
    heroAvatarAnim: Boolean,
    showFeedDialogs: Boolean,
    onBack: () -> Unit,
    onAuthorClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onWriteMessage: ((String) -> Unit)?,
    onPostOpen: (String) -> Unit,
) {
    // One view model per author, so going from one author to another starts a fresh load.
    val viewModel: AuthorProfileViewModel = viewModel(
        key = "author_profile_$authorHash",
        factory = AuthorProfileViewModel.Factory(authorHash, repository),
    )
    // Kept as a State object, not unwrapped. It is handed on to the list content, which reads
    // state.value itself when it builds the pinned and post items.
    val state = viewModel.state.collectAsState()
    // Read only for FeedViewModel's dialog fields below, which decide whether the delete, report
    // and repost dialogs show.
    val feedState = feedViewModel.state.collectAsState()
    val context = LocalContext.current
    // Scope of this composition. Snackbars that post actions launch through it are cancelled when
    // the overlay leaves composition.
    val scope = rememberCoroutineScope()
    // One host serves both the view model's messages and the post actions' messages. showSnackbar
    // suspends until the current snackbar is dismissed, so calls made meanwhile wait their turn.
    val snackbarHostState = remember { SnackbarHostState() }
    // "followers", "following" or null (sheet closed).
    val followSheetKind = remember { mutableStateOf<String?>(null) }
    // The postHash whose menu sheet is open, or null.
    val menuPostHash = remember { mutableStateOf<String?>(null) }

    // Registered while the overlay is composed, so the system back gesture closes the profile
    // through onBack instead of reaching back handlers registered before it.
    BackHandler(onBack = onBack)

    // Keyed on the message text. A new text starts the effect, and a change while one is showing
    // cancels it and shows the newer one. Once the snackbar is gone, clearSnackbar sets the field
    // back to null, so the same text posted again is a new key and shows again.
    LaunchedEffect(state.value.snackbar) {
        // The effect also runs with the null key after clearing, and then there is nothing to
        // show.
        val message = state.value.snackbar ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearSnackbar()
    }

    // The sheet stays open while followSheetKind holds a kind. Picking a user closes the sheet
    // before opening that author. A follow change inside the sheet reloads this profile, so the
    // counts and follow state are fetched again.
    followSheetKind.value?.let { kind ->
        FollowListSheet(
            kind = kind,
            title = stringResource(
                if (kind == "followers") R.string.profile_stat_followers else R.string.profile_stat_following,
            ),
            repository = repository,
            authorHash = authorHash,
            onDismiss = { followSheetKind.value = null },
            onUserClick = { hash ->
                followSheetKind.value = null
                onAuthorClick(hash)
            },
            onFollowChanged = viewModel::reload,
        )
    }

    menuPostHash.value?.let { hash ->
        val post = (state.value.pinnedPosts + state.value.posts).firstOrNull { it.postHash == hash }
        if (post != null) {
            // Edit, analytics, delete, report and repost are handed to FeedViewModel as in the
            // feed. Sharing to a chat passes the postHash to onPostOpen.
            FeedPostMenuSheet(
                post = post,
                onDismiss = { menuPostHash.value = null },
                onEdit = { feedViewModel.openComposerForEdit(post) },
                onAnalytics = { feedViewModel.openAnalytics(post.postHash) },
                onDelete = { feedViewModel.requestDeletePost(post.postHash) },
                onReport = { feedViewModel.openReport(post.postHash) },
                onRepost = { feedViewModel.openRepost(post.postHash) },
                onShareToChat = { onPostOpen(post.postHash) },
                onTogglePin = if (state.value.pinnedAvailable) {
                    { viewModel.togglePin(post) }
                } else {
                    // No pin toggle is passed when the server offers no pinning.
                    null
                },
            )
        }
    }

    // Opened from the header's analytics button, which only one's own profile shows.
    if (state.value.analyticsOpen) {
        // The sheet receives a loader rather than data: loadAuthorAnalytics runs when the sheet
        // calls it. Dismissing goes back through the view model.
        AuthorAnalyticsSheet(
            onDismiss = viewModel::closeAuthorAnalytics,
            loadAnalytics = { loadAuthorAnalytics(repository) },
        )
    }

    // Each dialog shows while its FeedViewModel field is non-null, and its buttons call straight
    // into FeedViewModel.
    if (showFeedDialogs) {
        // After confirming a delete, this profile's view model is asked to reload as well, because
        // its post lists live there and not in FeedViewModel.
        feedState.value.deleteConfirmPostHash?.let {
            FeedDeleteConfirmDialog(
                onConfirm = {
                    feedViewModel.confirmDeletePost()
                    viewModel.reload()
                },
                onDismiss = feedViewModel::dismissDeleteConfirm,
            )
        }
        feedState.value.reportTarget?.let {
            FeedReportDialog(onSubmit = feedViewModel::submitReport, onDismiss = feedViewModel::dismissReport)
        }
        feedState.value.repostPostHash?.let {
            FeedRepostDialog(onConfirm = feedViewModel::confirmRepost, onDismiss = feedViewModel::dismissRepost)
        }
    }

    // The overlay's surface: the column fills it, and the snackbar host is laid over its bottom
    // edge.
    Box(
        Modifier
            .fillMaxSize()
            .background(FlowChatLightColors.surface)
            // Taps anywhere on the overlay stay here instead of reaching the tab drawn below it.
            .pointerInput(Unit) {},
    ) {
        Column(Modifier.fillMaxSize()) {
            // The title stays empty until the profile has loaded.
            AuthorProfileTopBar(
                title = state.value.profile?.displayName.orEmpty(),
                onBack = onBack,
            )
            val profile = state.value.profile
            when {
                // The full-screen spinner shows on the first load only; later loads go through the
                // pull-to-refresh indicator.
                state.value.loading && profile == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(32.dp), color = FlowChatLightColors.primary)
                    }
                }

                // Not loading and still no profile means the load failed. The screen shows the
                // view model's error text, which is empty when it has none, and a retry button
                // that reloads.
                profile == null -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            state.value.error.orEmpty(),
                            color = FlowChatLightColors.textMuted,
                            fontFamily = interFontFamily,
                            textAlign = TextAlign.Center,
                        )
                        TextButton(onClick = viewModel::reload) {
                            Text(stringResource(R.string.feed_retry))
                        }
                    }
                }

                else -> {
                    // Later reloads keep the list on screen: the pull indicator follows loading,
                    // and pulling calls reload.
                    FlowChatPullToRefresh(
                        refreshing = state.value.loading,
                        onRefresh = viewModel::reload,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The write-message callback is passed only for a profile that allows
                        // direct messages and is not one's own; otherwise the list content gets
                        // null.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                            content = AuthorProfileLazyListContent(
                                profile,
                                heroAvatarAnim,
                                viewModel,
                                onWriteMessage?.takeIf { profile.canMessageDirect && !profile.isSelf },
                                context,
                                scope,
                                state,
                                followSheetKind,
                                snackbarHostState,
                                httpClient,
                                feedViewModel,
                                repository,
                                onAuthorClick,
                                onMentionClick,
                                menuPostHash,
                            ),
                        )
                    }
                }
            }
        }

        // Declared after the column, so snackbars are drawn above the list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            snackbar = { data -> Snackbar(data) },
        )
    }
}

/**
 * background comes before statusBarsPadding, so the bar's colour runs behind the status bar. The
 * 52dp height then applies to the row below the inset.
 */
@Composable
private fun AuthorProfileTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(FlowChatLightColors.surfaceFloating)
            .statusBarsPadding()
            .height(52.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.common_back),
                tint = FlowChatLightColors.textDark,
            )
        }
        // A long name stays on one line and ends in an ellipsis.
        Text(
            title,
            color = FlowChatLightColors.textDark,
            fontFamily = interFontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The author profile's list: the header (AuthorProfileItemContent), the pinned posts when the
 * server offers pinning and has some, then the author's posts or an empty state. onOpenAuthor
 * opens another author (a post's author), onOpenMention a mention or link from a post;
 * menuPostHash holds the postHash whose menu is open.
 */
internal fun authorProfileLazyList(
    profile: AuthorProfileUiData,
    heroAvatarAnim: Boolean,
    viewModel: AuthorProfileViewModel,
    onWriteMessage: ((String) -> Unit)?,
    context: Context,
    scope: CoroutineScope,
    state: State<AuthorProfileState>,
    followSheetKind: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    client: OkHttpClient,
    feedViewModel: FeedViewModel,
    repository: FeedRepository,
    onOpenAuthor: ((String) -> Unit)?,
    onOpenMention: ((String) -> Unit)?,
    menuPostHash: MutableState<String?>,
    listScope: LazyListScope,
) {
    // Absent callbacks become no-ops here, so each post card always gets a non-null handler.
    // Without a callback, taps on authors or mentions are simply ignored.
    val onAuthorClick: (String) -> Unit = { hash -> onOpenAuthor?.invoke(hash) }
    val onMentionClick: (String) -> Unit = { username -> onOpenMention?.invoke(username) }
    // Shared by the pinned and the regular section. The menu button stores the postHash in
    // menuPostHash, the state AuthorProfileScreen watches to open the post menu.
    val postItem: @Composable (FeedPostUi) -> Unit = { post ->
        AuthorProfilePostItem(
            post = post,
            httpClient = client,
            viewModel = feedViewModel,
            context = context,
            scope = scope,
            snackbarHostState = snackbarHostState,
            feedRepository = repository,
            onAuthorClick = onAuthorClick,
            onMentionClick = onMentionClick,
            onMenuClick = { menuPostHash.value = it.postHash },
        )
    }
    // A fixed key keeps the header the same list item across reloads. AuthorProfileItemContent
    // builds the header from these values, and the result is invoked with this item's scope.
    listScope.item(key = "author_profile_header") {
        AuthorProfileItemContent(
            profile, heroAvatarAnim, viewModel, onWriteMessage, context, scope, state, followSheetKind, snackbarHostState,
        ).invoke(this)
    }
    val pinned = state.value.pinnedPosts
    // Pinned posts are added only when the server offers pinning and at least one exists;
    // otherwise neither the title nor any pinned item is added.
    if (state.value.pinnedAvailable && pinned.isNotEmpty()) {
        listScope.item(key = "author_profile_pinned_title") {
            AuthorProfileSectionTitle(stringResource(R.string.profile_pinned_title))
        }
        // Keys carry a pinned_ prefix, so a pinned post that also appears in the feed does not
        // collide. For example, post ab at index 0 of both lists gives pinned_ab_0 and ab_0. Every
        // item gets a null content type.
        listScope.items(
            count = pinned.size,
            key = AuthorProfileItemKey({ index, post -> "pinned_${post.postHash}_$index" }, pinned),
            contentType = AuthorProfileItemContentType(pinned),
        ) { index -> postItem(pinned[index]) }
    }
    // The feed title is added even when the author has no posts, and the empty state follows it.
    listScope.item(key = "author_profile_feed_title") {
        AuthorProfileSectionTitle(stringResource(R.string.profile_user_feed_title))
    }
    val posts = state.value.posts
    if (posts.isEmpty()) {
        // A single placeholder item takes the place of the posts when the list is empty.
        listScope.item(key = "author_profile_empty") {
            FlowChatEmptyState(
                icon = {
                    Icon(Icons.Outlined.Edit, contentDescription = null, tint = FlowChatLightColors.textMuted)
                },
                title = stringResource(R.string.feed_empty),
            )
        }
    } else {
        // Same keys as the own profile: the index keeps two entries with one postHash apart.
        listScope.items(
            count = posts.size,
            key = AuthorProfileItemKey({ index, post -> "${post.postHash}_$index" }, posts),
            contentType = AuthorProfileItemContentType(posts),
        ) { index -> postItem(posts[index]) }
    }
}

@Composable
private fun AuthorProfileSectionTitle(title: String) {
    Text(
        title,
        color = FlowChatLightColors.textDark,
        fontFamily = interFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

/**
 * One of the author's posts. Likes, bookmarks, music, votes and comment reports go through
 * FeedViewModel, as in the feed.
 */
@Composable
private fun AuthorProfilePostItem(
    post: FeedPostUi,
    httpClient: OkHttpClient,
    viewModel: FeedViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    feedRepository: FeedRepository,
    onAuthorClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onMenuClick: (FeedPostUi) -> Unit,
) {
    // The like, bookmark, share and comment-report actions are remembered on their inputs. The
    // card therefore gets the same action objects across recompositions until the post or another
    // key changes. Comments load and post directly through FeedRepository, while the other actions
    // go to FeedViewModel.
    FeedPostCard(
        post = post,
        httpClient = httpClient,
        onLikeClick = remember(viewModel, post) { AuthorProfileLikeAction(viewModel, post) },
        onBookmarkClick = remember(viewModel, post) { AuthorProfileBookmarkAction(viewModel, post) },
        onShareClick = remember(context, post, scope, snackbarHostState) {
            AuthorProfileShareAction(context, post, scope, snackbarHostState)
        },
        onMoreClick = { onMenuClick(post) },
        onCommentCountClick = { count -> viewModel.onCommentCountChanged(post.postHash, count) },
        loadComments = feedRepository::loadComments,
        sendComment = feedRepository::postComment,
        onMusicClick = { viewModel.toggleMusicSave(post.postHash) },
        onPollVote = { optionIds -> viewModel.votePoll(post.postHash, optionIds) },
        onAuthorClick = onAuthorClick,
        onLinkClick = onMentionClick,
        onCommentAction = remember(viewModel, post) { AuthorProfileReportCommentAction(viewModel, post) },
        onPhotoDownloaded = {
            scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.chat_photo_downloaded)) }
        },
        onPhotoDownloadError = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
    )
}

/**
 * The author's card, in the own profile card's look: avatar (scaling in when the profile was
 * opened from a tap with heroAvatarAnimationsEnabled), name, handle, bio, the follow, message,
 * share and analytics actions, then the stats row. The follower cells open the follow lists.
 */
@Composable
internal fun AuthorProfileHeader(
    profile: AuthorProfileUiData,
    heroAvatarAnimationsEnabled: Boolean,
    followLoading: Boolean,
    onToggleFollow: () -> Unit,
    onShowFollowers: () -> Unit,
    onShowFollowing: () -> Unit,
    onWriteMessage: (() -> Unit)?,
    onAuthorAnalytics: (() -> Unit)?,
    onShareProfile: () -> Unit,
) {
    // The avatar scales in once per opened author, not again when the header scrolls back in.
    val played = rememberSaveable(profile.userHash) { mutableStateOf(false) }
    // The avatar animates only when hero animations are on, reduced motion is off and this
    // author's avatar has not played yet; otherwise it starts at full size.
    val animate = heroAvatarAnimationsEnabled && !LocalReducedMotion.current && !played.value
    // From 0.6 the avatar grows to full size in 320 ms. With animation off it starts at 1, and the
    // animateTo below finishes at once.
    val avatarScale = remember(profile.userHash) { Animatable(if (animate) 0.6f else 1f) }
    // Runs once per Animatable, that is once per userHash. played is set afterwards and kept by
    // rememberSaveable, so a header that comes back into composition starts at full size.
    LaunchedEffect(avatarScale) {
        avatarScale.animateTo(1f, tween(durationMillis = 320))
        played.value = true
    }
    // The shadow comes before the clip, so it is drawn outside the rounded shape. The faint
    // border, at 28% alpha, goes on last, above the background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 2.dp,
                shape = FlowChatTokens.floatingShape,
                ambientColor = FlowChatLightColors.cardShadow,
                spotColor = FlowChatLightColors.headerShadow,
            )
            .clip(FlowChatTokens.floatingShape)
            .background(FlowChatLightColors.surfaceFloating)
            .border(0.6.dp, FlowChatLightColors.border.copy(alpha = 0.28f), FlowChatTokens.floatingShape),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 120dp circle. scale comes before clip, so the whole clipped circle grows during
            // the animation. The gradient shows behind a loading or missing image, and the 4dp
            // surface-coloured ring is drawn over the edge.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .scale(avatarScale.value)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(FlowChatLightColors.primary, Color(0xFFB794F4))),
                    )
                    .border(4.dp, FlowChatLightColors.surface, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A blank URL falls back to the letter on the gradient.
                if (profile.avatarUrl.isNotBlank()) {
                    FlowChatAsyncImage(
                        model = profile.avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        profile.avatarLetter,
                        color = Color.White,
                        fontFamily = interFontFamily,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 48.sp,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name takes up to two centred lines, and the moderator badge sits beside it.
                Text(
                    profile.displayName,
                    color = FlowChatLightColors.textDark,
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 22.sp,
                    lineHeight = 26.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (profile.isModerator) {
                    Icon(
                        imageVector = Icons.Outlined.Verified,
                        contentDescription = stringResource(R.string.profile_moderator_badge),
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .size(18.dp),
                        tint = FlowChatLightColors.primary,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // Clip, then background, then padding, so the tinted pill also covers the padding
            // around the handle.
            Text(
                text = profile.handle,
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(FlowChatLightColors.hoverBg.copy(alpha = 0.62f))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )

            // A null or blank bio adds nothing, not even its top padding.
            if (!profile.bio.isNullOrBlank()) {
                Text(
                    text = profile.bio,
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth(0.92f),
                )
            }

            Spacer(Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No follow button on one's own profile or where the server has no follows.
                if (!profile.isSelf && profile.followsAvailable) {
                    // When following, an outlined unfollow button shows; otherwise a filled follow
                    // button in the primary colour. Both are disabled while followLoading, so a
                    // second tap cannot start another toggle before the first one finishes.
                    val following = profile.isFollowing
                    val label = stringResource(if (following) R.string.profile_unfollow else R.string.profile_follow)
                    if (following) {
                        OutlinedButton(onClick = onToggleFollow, enabled = !followLoading) { Text(label) }
                    } else {
                        Button(
                            onClick = onToggleFollow,
                            enabled = !followLoading,
                            colors = ButtonDefaults.buttonColors(containerColor = FlowChatLightColors.primary),
                        ) { Text(label) }
                    }
                }
                // The message and analytics buttons exist only when their callbacks are non-null,
                // while the share button is always present.
                onWriteMessage?.let { write ->
                    OutlinedButton(onClick = write) { Text(stringResource(R.string.profile_write_message)) }
                }
                IconButton(onClick = onShareProfile) {
                    Icon(
                        Icons.Outlined.Share,
                        contentDescription = stringResource(R.string.profile_share),
                        tint = FlowChatLightColors.textMuted,
                    )
                }
                onAuthorAnalytics?.let { open ->
                    IconButton(onClick = open) {
                        Icon(
                            Icons.Outlined.BarChart,
                            contentDescription = stringResource(R.string.profile_open_analytics),
                            tint = FlowChatLightColors.textMuted,
                        )
                    }
                }
            }
        }

        // The stats row sits outside the padded column, across the card's full width. Its
        // followers and following cells open the follow lists.
        ProfileStatsRow(
            postsCount = profile.posts,
            followersCount = profile.followers,
            followingCount = profile.following,
            onFollowersClick = onShowFollowers,
            onFollowingClick = onShowFollowing,
        )
    }
}

/**
 * The signed-in author's totals, daily views and top posts (GET feed.php?author_analytics=1),
 * mapped the way FeedRepository.loadPostAnalytics maps one post's series.
 */
private suspend fun loadAuthorAnalytics(repository: FeedRepository): FeedAuthorAnalyticsUi = withContext(Dispatchers.IO) {
    // The raw call runs through repository.execute on the IO dispatcher, and its response is
    // parsed into the author-analytics shape.
    val r = FeedJsonParser.parseAuthorAnalytics(repository.execute { AuthorAnalyticsRawCall(repository)() })
    // Any error, or ok explicitly false, throws; a missing ok counts as success. The error string
    // serves as both code and message, with fixed fallbacks when it is null.
    if (r.error != null || r.ok == false) {
        throw ApiException(r.error ?: "action_failed", r.error ?: "Не удалось загрузить статистику", 0)
    }
    // Missing series or top posts become empty lists, so the sheet always receives lists.
    FeedAuthorAnalyticsUi(
        series = r.series.orEmpty().map {
            // Each date is trimmed before it is formatted into a day label.
            FeedAnalyticsPointUi(dateLabel = FeedDateFormat.formatDaySeparator(it.date.trim()), views = it.views)
        },
        totalPosts = r.totalPosts,
        totalViews = r.totalViews,
        totalLikes = r.totalLikes,
        followersCount = r.followersCount,
        topPosts = r.topPosts.orEmpty().map {
            FeedAuthorAnalyticsTopPostUi(it.postHash, it.bodyPreview, it.viewsCount, it.likesCount, it.commentsCount)
        },
    )
}
