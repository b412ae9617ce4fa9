/*
 * Renders the signed-in user's own profile tab in Compose from two state flows: ProfileViewModel
 * supplies the card data and the list of own posts, and FeedViewModel supplies the post actions,
 * dialogs and composer shared with the feed. ProfileTab collects both, shows sheets and dialogs in
 * layers according to which state fields are set, and then draws a pull-to-refresh list. The list
 * holds the profile card, a heading, and either the posts or an empty state. Feed actions reach
 * the profile list in two ways: deletion calls removePost directly, and some feed snackbars
 * trigger a reload. ProfileMainCard and ProfileStatsRow are internal, so other screens can reuse
 * them with the edit and switcher buttons turned off.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatEmptyState
import ru.bridelio.flowchat.ui.components.FlowChatPullToRefresh
import ru.bridelio.flowchat.ui.components.FlowChatXBadge
import ru.bridelio.flowchat.ui.components.rememberGalleryImagePicker
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the whole tab. Each overlay is composed only while its controlling value is non-null or
 * true, so closing one means clearing that value, either here or in the view model. The list
 * appears under the overlays, and the snackbar host sits on top of the list.
 */
@Composable
fun ProfileTab(
    profileViewModel: ProfileViewModel,
    feedViewModel: FeedViewModel,
    repository: FeedRepository,
    httpClient: OkHttpClient,
    userHash: String,
    onAuthorClick: (String) -> Unit = {},
    onMentionClick: (String) -> Unit = {},
    onCloseAccountSwitcher: () -> Unit = {},
    onPostOpen: (String) -> Unit = {},
) {
    // The State object is kept as well as its delegated value, because ProfileCardItem is given
    // the holder itself rather than a snapshot of the profile state.
    val profileStateHolder = profileViewModel.state.collectAsState()
    val profileState by profileStateHolder
    val feedState by feedViewModel.state.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // When non-null, this is the post whose overflow menu sheet is open. Setting it back to null
    // closes the sheet.
    var menuPost by remember { mutableStateOf<FeedPostUi?>(null) }
    // The holder is kept for the same reason as the profile state: ProfileCardItem receives it and
    // can open the avatar actions sheet itself.
    val showAvatarActionsState = remember { mutableStateOf(false) }
    var showAvatarActions by showAvatarActionsState
    // The picker sets this to the chosen image. While it is non-null the crop sheet is shown, and
    // it is cleared when the sheet is dismissed or when cropping finishes.
    var galleryAvatarUri by remember { mutableStateOf<Uri?>(null) }
    // Null hides the follow list. The value "followers" selects the followers title, and any other
    // string selects the following title. The raw value is also passed on as the kind of list to
    // load.
    val followsSheetState = remember { mutableStateOf<String?>(null) }
    var followsSheet by followsSheetState

    // Only stores the picked URI. The crop sheet further down reacts to the change.
    val pickGalleryAvatar = rememberGalleryImagePicker { uri ->
        galleryAvatarUri = uri
    }

    // The effect is keyed on the message, so it restarts whenever the message changes and returns
    // at once when the message is null. showSnackbar suspends until the snackbar goes away, so the
    // message is cleared only after it has been seen. Clearing it back to null is what lets the
    // same text show again later: for example "Saved", then null, then "Saved" again changes the
    // key twice.
    LaunchedEffect(profileState.snackbar) {
        val message = profileState.snackbar ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        profileViewModel.clearSnackbar()
    }

    // Both effects share one host. showSnackbar waits while another snackbar is visible, so a
    // profile message and a feed message are shown one after the other instead of overlapping.
    LaunchedEffect(feedState.snackbar) {
        val message = feedState.snackbar ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        feedViewModel.clearSnackbar()
        // Feed actions that change this user's posts also require a profile reload.
        val refreshTriggers = setOf(
            context.getString(R.string.feed_snackbar_published),
            context.getString(R.string.feed_snackbar_post_deleted),
            context.getString(R.string.feed_snackbar_post_edited),
        )
        // Messages are matched by their localized text. If the feed shows the published, deleted
        // or edited string, the profile reloads its own post list. Any other message is only
        // displayed.
        if (message in refreshTriggers) {
            profileViewModel.reload()
        }
    }

    // Adding an account closes the switcher in the view model first and then hands control to the
    // caller. Switching and removing go straight to the view model.
    if (profileState.showAccountSwitcher) {
        AccountSwitcherSheet(
            accounts = profileState.accounts,
            activeUserHash = userHash,
            switching = profileState.switchingAccount,
            onSwitch = profileViewModel::switchAccount,
            onRemove = profileViewModel::removeAccount,
            onAddAccount = {
                profileViewModel.closeAccountSwitcher()
                onCloseAccountSwitcher()
            },
            onDismiss = profileViewModel::closeAccountSwitcher,
        )
    }

    // Titles are resolved here, so FollowListSheet receives both the kind and the text to show.
    // The list is always for userHash, which means the user's own followers or following.
    followsSheet?.let { kind ->
        val title = if (kind == "followers") {
            stringResource(R.string.profile_stat_followers)
        } else {
            stringResource(R.string.profile_stat_following)
        }
        FollowListSheet(
            kind = kind,
            title = title,
            repository = repository,
            authorHash = userHash,
            onDismiss = { followsSheet = null },
            onUserClick = onAuthorClick,
        )
    }

    // Confirming deletes the post through the feed view model and also drops the same hash from
    // the profile's list, since the profile keeps its own copy of the posts.
    feedState.deleteConfirmPostHash?.let { hash ->
        FeedDeleteConfirmDialog(
            onConfirm = {
                feedViewModel.confirmDeletePost()
                profileViewModel.removePost(hash)
            },
            onDismiss = feedViewModel::dismissDeleteConfirm,
        )
    }

    // This dialog and the two after it are controlled only by FeedViewModel fields. Submitting or
    // dismissing them is handled there, and the target hash is not passed to the dialog.
    feedState.reportTarget?.let {
        FeedReportDialog(
            onSubmit = feedViewModel::submitReport,
            onDismiss = feedViewModel::dismissReport,
        )
    }

    feedState.repostPostHash?.let {
        FeedRepostDialog(
            onConfirm = feedViewModel::confirmRepost,
            onDismiss = feedViewModel::dismissRepost,
        )
    }

    // The dialog loads its numbers itself, using the repository function together with the post
    // hash held in feed state.
    feedState.analyticsPostHash?.let {
        FeedAnalyticsDialog(
            postHash = it,
            onDismiss = feedViewModel::dismissAnalytics,
            loadAnalytics = repository::loadPostAnalytics,
        )
    }

    // Every menu item except share-to-chat is forwarded to FeedViewModel with the post or its
    // hash. Share-to-chat calls onPostOpen with the post hash.
    menuPost?.let { post ->
        FeedPostMenuSheet(
            post = post,
            onDismiss = { menuPost = null },
            onEdit = { feedViewModel.openComposerForEdit(post) },
            onAnalytics = { feedViewModel.openAnalytics(post.postHash) },
            onDelete = { feedViewModel.requestDeletePost(post.postHash) },
            onReport = { feedViewModel.openReport(post.postHash) },
            onRepost = { feedViewModel.openRepost(post.postHash) },
            onShareToChat = { onPostOpen(post.postHash) },
        )
    }

    // Unlike the other overlays, the composer is always in the composition and is shown or hidden
    // by composer.visible. Edit mode is inferred from editingPostHash being non-null. Publishing
    // needs the Context, while saving a draft and scheduling do not.
    FeedComposerSheet(
        visible = feedState.composer.visible,
        isEdit = feedState.composer.editingPostHash != null,
        publishing = feedState.composer.publishing,
        initialText = feedState.composer.initialText,
        onDismiss = feedViewModel::dismissComposer,
        onPublish = { draft -> feedViewModel.publishPost(context, draft) },
        onSaveDraft = feedViewModel::saveComposerDraft,
        onSchedule = feedViewModel::requestSchedulePost,
    )
    // Scheduling works in two steps: requestSchedulePost puts a draft in scheduleDraft, which
    // opens this dialog, and the chosen time in milliseconds is then confirmed or cancelled.
    feedState.scheduleDraft?.let {
        FeedScheduleDialog(
            onConfirm = { atMillis -> feedViewModel.confirmSchedulePost(context, atMillis) },
            onDismiss = feedViewModel::cancelSchedulePost,
        )
    }

    // Choosing to change the avatar runs the gallery picker from a coroutine in the tab's scope.
    // The picked image then comes back through galleryAvatarUri and the crop sheet.
    if (showAvatarActions) {
        ProfileAvatarMenuSheet(
            onDismiss = { showAvatarActions = false },
            onChange = {
                coroutineScope.launch { pickGalleryAvatar() }
            },
            onRemove = profileViewModel::deleteAvatar,
        )
    }

    // The URI is cleared before the upload starts, so the crop sheet closes right away. Upload
    // progress then appears on the avatar through uploadingAvatar.
    galleryAvatarUri?.let { uri ->
        ProfileAvatarCropSheet(
            sourceUri = uri,
            upload = profileState.uploadingAvatar,
            onDismiss = { galleryAvatarUri = null },
            onCropped = { bytes ->
                galleryAvatarUri = null
                profileViewModel.uploadAvatar(bytes)
            },
        )
    }

    // The edit dialog needs loaded profile data to fill its fields, so showEdit has no effect
    // while data is null.
    profileState.data?.let { profile ->
        if (profileState.showEdit) {
            ProfileEditDialog(
                profile = profile,
                saving = profileState.savingProfile,
                onDismiss = profileViewModel::dismissEdit,
                onSave = profileViewModel::saveProfile,
            )
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The spinner is shown only on a first load with no data yet. During a later reload the
        // existing data stays visible with the pull-to-refresh indicator. If loading has stopped
        // and data is still null, neither branch matches and only the snackbar host is drawn.
        when {
            profileState.loading && profileState.data == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.size(32.dp),
                        color = FlowChatLightColors.primary,
                    )
                }
            }

            profileState.data != null -> {
                // This value is non-null because of the branch condition just above.
                val profile = profileState.data!!
                FlowChatPullToRefresh(
                    refreshing = profileState.loading,
                    onRefresh = profileViewModel::reload,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        // Fixed string keys keep the card and the heading stable while posts are
                        // added or removed below them.
                        item(key = "profile_card") {
                            ProfileCardItem(profile, profileViewModel, profileStateHolder, pickGalleryAvatar, followsSheetState, showAvatarActionsState)
                        }
                        item(key = "profile_feed_title") {
                            ProfileFeedTitle()
                        }
                        if (profileState.posts.isEmpty()) {
                            item(key = "profile_empty") {
                                ProfileFeedEmptyState()
                            }
                        } else {
                            val posts = profileState.posts
                            // Lazy lists require unique keys. Adding the index means two entries
                            // with the same postHash still get different keys, for example "abc_0"
                            // and "abc_1".
                            itemsIndexed(
                                posts,
                                key = { index, post -> "${post.postHash}_$index" },
                            ) { _, post ->
                                PostItem(
                                    post = post,
                                    httpClient = httpClient,
                                    viewModel = feedViewModel,
                                    profileViewModel = profileViewModel,
                                    context = context,
                                    scope = coroutineScope,
                                    snackbarHostState = snackbarHostState,
                                    feedRepository = repository,
                                    onAuthorClick = onAuthorClick,
                                    onMentionClick = onMentionClick,
                                    onMenuClick = { menuPost = it },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Declared after the list, so it is drawn over it, pinned to the bottom centre with 16dp
        // padding.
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
 * A plain heading shown between the profile card and the list of posts.
 */
@Composable
private fun ProfileFeedTitle() {
    Text(
        stringResource(R.string.profile_my_feed_title),
        color = FlowChatLightColors.textDark,
        fontFamily = interFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

/**
 * One own post in the profile list. Likes, bookmarks, music, votes and comment counts go through
 * ProfileViewModel, which holds this list; comment reports through FeedViewModel, whose dialogs
 * the tab shows.
 */
@Composable
private fun PostItem(
    post: FeedPostUi,
    httpClient: OkHttpClient,
    viewModel: FeedViewModel,
    profileViewModel: ProfileViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    feedRepository: FeedRepository,
    onAuthorClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onMenuClick: (FeedPostUi) -> Unit,
) {
    // The action objects are remembered using the inputs they capture, so FeedPostCard receives
    // the same instance on each recomposition until the post or the view model changes.
    FeedPostCard(
        post = post,
        httpClient = httpClient,
        onLikeClick = remember(profileViewModel, post) { ProfileLikeAction(profileViewModel, post) },
        onBookmarkClick = remember(profileViewModel, post) { ProfileBookmarkAction(profileViewModel, post) },
        onShareClick = remember(context, post, scope, snackbarHostState) {
            // Captures the tab's scope and snackbar host, so share feedback is shown in the tab's
            // shared snackbar queue.
            ProfileShareAction(context, post, scope, snackbarHostState)
        },
        onMoreClick = { onMenuClick(post) },
        onCommentCountClick = remember(profileViewModel, post) { ProfileUpdatePostAction(profileViewModel, post) },
        loadComments = feedRepository::loadComments,
        sendComment = feedRepository::postComment,
        onMusicClick = { profileViewModel.toggleMusicSave(post.postHash) },
        onPollVote = { optionIds -> profileViewModel.votePoll(post.postHash, optionIds) },
        onAuthorClick = onAuthorClick,
        onLinkClick = onMentionClick,
        onCommentAction = remember(viewModel, post) { ProfileReportCommentAction(viewModel, post) },
        onPhotoDownloaded = {
            scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.chat_photo_downloaded)) }
        },
        onPhotoDownloadError = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
    )
}

/** The own profile's card; [showActions] shows its edit and account-switcher buttons. */
@Composable
internal fun ProfileMainCard(
    displayName: String,
    handle: String,
    avatarLetter: String,
    avatarUrl: String,
    bio: String?,
    posts: String,
    followers: String,
    following: String,
    moderator: Boolean,
    showXBadge: Boolean = false,
    showActions: Boolean = true,
    uploadingAvatar: Boolean,
    onFollowers: () -> Unit,
    onFollowing: () -> Unit,
    onEdit: () -> Unit,
    onAvatarClick: () -> Unit,
    onAvatarLongClick: () -> Unit = {},
    onAccountSwitcher: () -> Unit = {},
) {
    // shadow comes before clip in the modifier order, so the shadow is drawn outside the rounded
    // shape instead of being cut off by it. background and border are applied after the clip and
    // follow the same floating shape.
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
        // The header gets its own top-rounded clip, 22dp, so the gradient fills the card's upper
        // corners. The bottom edge stays square where it meets the stats row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(profileHeaderGradient()),
        ) {
            // Both corner buttons are left out when showActions is false: the account switcher at
            // the top left and edit at the top right, each 44dp starting 14dp from the top.
            if (showActions) IconButton(
                onClick = onAccountSwitcher,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 14.dp, start = 16.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(FlowChatLightColors.hoverBg),
            ) {
                Icon(
                    imageVector = Icons.Outlined.SwitchAccount,
                    contentDescription = stringResource(R.string.account_switcher_title),
                    tint = FlowChatLightColors.textMuted,
                    modifier = Modifier.size(20.dp),
                )
            }
            if (showActions) IconButton(
                onClick = onEdit,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 14.dp, end = 16.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(FlowChatLightColors.hoverBg),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Edit,
                    contentDescription = null,
                    tint = FlowChatLightColors.textMuted,
                    modifier = Modifier.size(20.dp),
                )
            }

            // The 52dp top padding places the centred avatar between the two corner buttons. The
            // buttons take up 14 to 58dp vertically, but only at the edges, so the avatar does not
            // overlap them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 52.dp, end = 18.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ProfileAvatar(
                    avatarUrl = avatarUrl,
                    initials = avatarLetter,
                    uploading = uploadingAvatar,
                    onClick = onAvatarClick,
                    onLongClick = onAvatarLongClick,
                )

                Spacer(Modifier.height(20.dp))

                // Name and badges are centred as one group. A long name wraps to at most two lines
                // and then ends with an ellipsis, and the badges follow its last line.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        displayName,
                        color = FlowChatLightColors.textDark,
                        fontFamily = interFontFamily,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 22.sp,
                        lineHeight = 26.sp,
                        letterSpacing = (-0.3).sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (moderator) {
                        Icon(
                            imageVector = Icons.Outlined.Verified,
                            contentDescription = stringResource(R.string.profile_moderator_badge),
                            modifier = Modifier
                                .padding(start = 5.dp)
                                .size(18.dp),
                            tint = FlowChatLightColors.primary,
                        )
                    }
                    if (showXBadge) {
                        FlowChatXBadge(fontSize = 16.sp)
                    }
                }

                Spacer(Modifier.height(8.dp))

                // The handle is shown exactly as given, in a rounded pill. Any formatting, such as
                // a leading symbol, is up to the caller.
                Text(
                    text = handle,
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.Medium,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    FlowChatLightColors.hoverBg.copy(alpha = 0.62f),
                                    FlowChatLightColors.surface,
                                ),
                            ),
                        )
                        .border(1.dp, FlowChatLightColors.border.copy(alpha = 0.88f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )

                // A bio that is null, empty or only whitespace produces no text and no 12dp gap.
                if (!bio.isNullOrBlank()) {
                    Text(
                        text = bio,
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
            }
        }

        // The counts are already strings, so any number formatting happens before this card is
        // called.
        ProfileStatsRow(
            postsCount = posts,
            followersCount = followers,
            followingCount = following,
            onFollowersClick = onFollowers,
            onFollowingClick = onFollowing,
        )
    }
}

/**
 * Circular 120dp avatar. It shows the remote image when a URL is set, and otherwise shows the
 * initials over a gradient. While uploading, it is covered by a dimmed overlay with a spinner.
 */
@Composable
private fun ProfileAvatar(
    avatarUrl: String,
    initials: String,
    uploading: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
) {
    // enabled = !uploading turns off both tap and long-press during an upload, so no second avatar
    // action can start until it finishes.
    Box(
        modifier = Modifier
            .size(120.dp)
            .combinedClickable(
                enabled = !uploading,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .shadow(
                elevation = 4.dp,
                shape = CircleShape,
                ambientColor = FlowChatLightColors.primary.copy(alpha = 0.12f),
                spotColor = FlowChatLightColors.primary.copy(alpha = 0.16f),
            )
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        FlowChatLightColors.primary,
                        Color(0xFFB794F4),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(120f, 120f),
                ),
            )
            .border(4.dp, FlowChatLightColors.surface, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL, including one that is only whitespace, falls back to the initials text.
        if (avatarUrl.isNotBlank()) {
            FlowChatAsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                initials,
                color = Color.White,
                fontFamily = interFontFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 48.sp,
            )
        }
        // Drawn last inside the circle, so the dimming covers either the image or the initials.
        if (uploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                )
            }
        }
    }
}

/**
 * Header background: at the top left it starts as 10% primary mixed into surface. At the 0.38 stop
 * it is 94% hover colour and 6% surface, and it ends in plain surface. The end offset is given in
 * pixels, so past (200, 400) px the surface colour simply continues.
 */
@Composable
private fun profileHeaderGradient(): Brush {
    val p = FlowChatLightColors.primary
    val s = FlowChatLightColors.surface
    val h = FlowChatLightColors.hoverBg
    return Brush.linearGradient(
        colorStops = arrayOf(
            0f to blendProfile(p, s, 0.1f),
            0.38f to blendProfile(s, h, 0.06f),
            1f to s,
        ),
        start = Offset(0f, 0f),
        end = Offset(200f, 400f),
    )
}

/**
 * ratio is the weight given to a, clamped to 0..1. For example, with ratio 0.1, a.red = 1 and
 * b.red = 0, the result's red is 0.1. A ratio of 1.5 is clamped to 1 and returns a's channels. The
 * result is always opaque, whatever the input alphas are.
 */
private fun blendProfile(a: Color, b: Color, ratio: Float): Color {
    val t = ratio.coerceIn(0f, 1f)
    val inv = 1f - t
    return Color(
        red = a.red * t + b.red * inv,
        green = a.green * t + b.green * inv,
        blue = a.blue * t + b.blue * inv,
        alpha = 1f,
    )
}

/**
 * One divider is drawn above the three evenly spaced cells and one below them. Only the followers
 * and following cells get click handlers, so the posts count is display only.
 */
@Composable
internal fun ProfileStatsRow(
    postsCount: String,
    followersCount: String,
    followingCount: String,
    onFollowersClick: () -> Unit,
    onFollowingClick: () -> Unit,
) {
    val borderColor = FlowChatLightColors.border.copy(alpha = 0.88f)
    HorizontalDivider(thickness = 1.dp, color = borderColor)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        ProfileStatCell(postsCount, stringResource(R.string.profile_stat_posts))
        ProfileStatCell(followersCount, stringResource(R.string.profile_stat_followers), onFollowersClick)
        ProfileStatCell(followingCount, stringResource(R.string.profile_stat_following), onFollowingClick)
    }
    HorizontalDivider(thickness = 1.dp, color = borderColor)
}

/**
 * Every cell has a fixed width of 96dp, so the three columns line up regardless of how long the
 * numbers are. The cell is clickable only when onClick is non-null.
 */
@Composable
private fun ProfileStatCell(
    value: String,
    label: String,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .width(96.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            color = FlowChatLightColors.primary,
            fontFamily = interFontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 24.sp,
        )
        Text(
            label,
            color = FlowChatLightColors.textMuted,
            fontFamily = interFontFamily,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shown as the only list entry under the heading when the profile has no posts.
 */
@Composable
private fun ProfileFeedEmptyState() {
    FlowChatEmptyState(
        icon = {
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = null,
                tint = FlowChatLightColors.textMuted,
            )
        },
        title = stringResource(R.string.profile_my_feed_empty),
    )
}
