/*
 * Renders one feed post as a card: an author header, a body that can collapse, optional music,
 * poll and photo blocks, an action row, and a comments section. Likes, bookmarks, sharing, the
 * menu and author or link taps are all passed to callbacks. Like and bookmark icons only change
 * when the caller supplies a post with new `liked` or `bookmarked` values. Only two pieces of
 * state live here: whether the photo viewer is open, and whether comments are expanded. The
 * private helpers below handle the icon pulse, the action chips, body collapsing and the photo
 * pager.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatRichText
import ru.bridelio.flowchat.ui.components.LocalReducedMotion
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * A body longer than this many characters gets the show more / show less toggle, even if it has
 * few line breaks.
 */
private const val FEED_BODY_COLLAPSE_THRESHOLD = 240
/**
 * Serves twice: as the line-break count that makes a body collapsible, and as the `maxLines` used
 * while collapsed.
 */
private const val FEED_BODY_COLLAPSED_LINES = 6

/**
 * Stateless towards the post itself: every count and flag is read from `post` and every action
 * goes to a callback. By default `loadComments` returns an empty list and `sendComment` throws
 * through `error(...)`, so posting a comment fails unless the caller supplies a real
 * implementation.
 */
@Composable
fun FeedPostCard(
    post: FeedPostUi,
    httpClient: OkHttpClient,
    modifier: Modifier = Modifier,
    onLikeClick: () -> Unit = {},
    onBookmarkClick: () -> Unit = {},
    onShareClick: () -> Unit = {},
    onMoreClick: () -> Unit = {},
    onCommentCountClick: (Int) -> Unit = {},
    loadComments: suspend (String) -> List<FeedCommentUi> = { emptyList() },
    sendComment: suspend (Context, String, String, String, Uri?) -> Pair<FeedCommentUi, Int> =
        { _, _, _, _, _ -> error("Комментарии недоступны") },
    onMusicClick: (() -> Unit)? = null,
    onPollVote: ((List<Int>) -> Unit)? = null,
    onAuthorClick: (String) -> Unit = {},
    onLinkClick: (String) -> Unit = {},
    onCommentAction: (String, String) -> Unit = { _, _ -> },
    onPhotoDownloaded: () -> Unit = {},
    onPhotoDownloadError: (String) -> Unit = {},
) {
    // Not keyed on the post. The viewer state stores the URL list as it was at tap time, so the
    // open viewer keeps that list even if `post.photoUrls` changes later.
    val photoViewerState = remember { mutableStateOf<FeedPhotoViewerState?>(null) }
    // Keyed on `postHash`, so when a composition slot starts showing a different post, the
    // comments start collapsed again.
    var commentsExpanded by remember(post.postHash) { mutableStateOf(false) }
    // The viewer is composed only while the state is non-null. Dismissing it sets the state back
    // to null, which removes the viewer.
    photoViewerState.value?.let { state ->
        FlowChatPhotoViewer(
            state = state,
            httpClient = httpClient,
            onDismiss = { photoViewerState.value = null },
            onDownloaded = onPhotoDownloaded,
            onDownloadError = onPhotoDownloadError,
        )
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(FlowChatTokens.cardShape)
            .background(FlowChatLightColors.surfaceFloating.copy(alpha = 0.88f))
            .border(0.6.dp, FlowChatLightColors.border.copy(alpha = 0.18f), FlowChatTokens.cardShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clicks on the avatar are disabled when `authorHash` is blank, so `onAuthorClick`
            // never receives an empty hash from here.
            Box(
                modifier = Modifier.clickable(
                    enabled = post.authorHash.isNotBlank(),
                    onClick = { onAuthorClick(post.authorHash) },
                ),
            ) {
                FeedPostAvatar(
                    avatarUrl = post.authorAvatarUrl,
                    letter = post.authorAvatarLetter,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = post.authorName,
                        color = FlowChatLightColors.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = interFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable {
                            if (post.authorHash.isNotBlank()) onAuthorClick(post.authorHash)
                        },
                    )
                    if (post.authorIsModerator) {
                        Icon(
                            imageVector = Icons.Outlined.Verified,
                            contentDescription = stringResource(R.string.profile_moderator_badge),
                            tint = FlowChatLightColors.primary,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .size(16.dp),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When the time label is blank, the edited marker becomes the first item in
                    // the row and still keeps its 6dp start padding.
                    if (post.createdAtLabel.isNotBlank()) {
                        Text(
                            text = post.createdAtLabel,
                            color = FlowChatLightColors.textMuted,
                            fontSize = 12.sp,
                            fontFamily = interFontFamily,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    if (post.edited) {
                        Text(
                            text = stringResource(R.string.feed_edited),
                            color = FlowChatLightColors.textLight,
                            fontSize = 12.sp,
                            fontFamily = interFontFamily,
                            modifier = Modifier.padding(start = 6.dp, top = 2.dp),
                        )
                    }
                }
            }
            // Modifier order matters here: the size and clickable come before the padding, so the
            // full 28dp box is the touch target while the glyph is drawn inside a 4dp inset.
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = stringResource(R.string.feed_post_menu),
                tint = FlowChatLightColors.textLight,
                modifier = Modifier
                    .size(28.dp)
                    .clickable(onClick = onMoreClick)
                    .padding(4.dp),
            )
        }
        // A blank body, including whitespace only, skips the text block entirely, so no empty gap
        // appears in the spaced column.
        if (post.body.isNotBlank()) {
            ExpandableFeedPostBody(post.body, onLinkClick)
        }
        post.music?.let { music ->
            FeedPostMusicBlock(
                postHash = post.postHash,
                music = music,
                onBookmarkClick = onMusicClick,
            )
        }
        // When `onPollVote` is null, votes still reach the poll block but the safe call turns them
        // into no-ops.
        post.poll?.let { poll -> FeedPostPollBlock(poll = poll, onVote = { onPollVote?.invoke(it) }) }
        if (post.photoUrls.isNotEmpty()) {
            // The tapped pager page (zero-based) becomes the viewer's starting index. For example,
            // tapping the second photo opens the viewer at index 1.
            FeedPostPhotoCarousel(
                photoUrls = post.photoUrls,
                onPhotoClick = { index ->
                    photoViewerState.value = FeedPhotoViewerState(
                        urls = post.photoUrls,
                        initialIndex = index,
                    )
                },
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The like icon pulses when `post.liked` flips, which happens only after the
                // caller recomposes the card with the updated post.
                FeedActionChip(
                    icon = {
                        FeedPulseIcon(
                            active = post.liked,
                            icon = {
                                Icon(
                                    imageVector = if (post.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                    contentDescription = stringResource(R.string.feed_like),
                                    tint = if (post.liked) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
                                    modifier = Modifier.size(20.dp),
                                )
                            },
                        )
                    },
                    count = post.likesCount,
                    onClick = onLikeClick,
                )
                // Unlike the other chips, this one toggles local state instead of calling out.
                // While comments are open, its icon switches to the send glyph.
                FeedActionChip(
                    icon = {
                        Icon(
                            imageVector = if (commentsExpanded) {
                                Icons.AutoMirrored.Filled.Send
                            } else {
                                Icons.AutoMirrored.Outlined.Chat
                            },
                            contentDescription = stringResource(R.string.feed_comment),
                            tint = if (commentsExpanded) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                    count = post.commentsCount,
                    onClick = { commentsExpanded = !commentsExpanded },
                )
                // A null count makes the share chip show only its icon.
                FeedActionChip(
                    icon = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = stringResource(R.string.feed_share),
                            tint = FlowChatLightColors.textMuted,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                    count = null,
                    onClick = onShareClick,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here the click sits on the icon itself rather than on a chip row, so the touch
                // target is just the 20dp icon.
                FeedPulseIcon(
                    active = post.bookmarked,
                    icon = {
                        Icon(
                            imageVector = if (post.bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = stringResource(R.string.feed_bookmark),
                            tint = if (post.bookmarked) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
                            modifier = Modifier
                                .size(20.dp)
                                .clickable(onClick = onBookmarkClick),
                        )
                    },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Visibility,
                        contentDescription = stringResource(R.string.feed_views),
                        tint = FlowChatLightColors.textMuted,
                        modifier = Modifier.size(16.dp),
                    )
                    // The view count is shown as a raw integer with no shortening; 12500 renders
                    // as "12500".
                    Text(
                        text = post.viewsCount.toString(),
                        color = FlowChatLightColors.textMuted,
                        fontSize = 12.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
        }
        HorizontalDivider(
            color = FlowChatLightColors.border.copy(alpha = 0.55f),
            thickness = 0.5.dp,
        )
        // The section exists only while expanded. It is always given `expanded = true`, and a
        // false from `onExpandedChange` collapses it by removing it from composition.
        if (commentsExpanded) {
            FeedCommentsSection(
                postHash = post.postHash,
                commentsCount = post.commentsCount,
                expanded = true,
                onExpandedChange = { commentsExpanded = it },
                onCommentsCountChanged = onCommentCountClick,
                loadComments = loadComments,
                postComment = sendComment,
                onAuthorClick = onAuthorClick,
                onLinkClick = onLinkClick,
                onReportClick = { hash -> onCommentAction(post.postHash, hash) },
            )
        }
    }
}

/**
 * Scales its content to 1.12 and back whenever `active` changes after the first composition. The
 * animation is skipped when reduced motion is set.
 */
@Composable
private fun FeedPulseIcon(
    active: Boolean,
    icon: @Composable () -> Unit,
) {
    // Read during composition and captured by the effect. The effect restarts only when `active`
    // changes, not when this flag changes.
    val reducedMotion = LocalReducedMotion.current
    // The first run only marks the initial state; later changes of `active` pulse the icon.
    val seen = remember { mutableStateOf(false) }
    var pulse by remember { mutableStateOf(false) }
    LaunchedEffect(active) {
        // This first effect run happens on initial composition. Marking `seen` here means a post
        // that is already liked does not pulse when it first appears.
        if (!seen.value) {
            seen.value = true
            return@LaunchedEffect
        }
        // With reduced motion, `pulse` stays false, so the scale remains 1f.
        if (reducedMotion) return@LaunchedEffect
        // The target goes to 1.12 for 120ms and then back. Each leg is a 120ms tween, so a full
        // pulse takes about 240ms. If `active` changes again mid-pulse, the effect restarts and
        // the new run sets `pulse` back to false at its end.
        pulse = true
        delay(120)
        pulse = false
    }
    val scale = animateFloatAsState(
        targetValue = if (pulse) 1.12f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "feedPulse",
    )
    // Scaling is done in `graphicsLayer` at draw time, so the layout size stays the same and
    // nearby chips do not shift during the pulse.
    Box(
        modifier = Modifier.graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        },
    ) {
        icon()
    }
}

/**
 * The whole row, icon plus number, is one click target. A null `count` hides the number, while 0
 * is still shown as "0".
 */
@Composable
private fun FeedActionChip(
    icon: @Composable () -> Unit,
    count: Int?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        if (count != null) {
            Text(
                text = count.toString(),
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/**
 * Draws a circular avatar of the given size over a gradient. The gradient shows behind the image
 * area and behind the fallback letter.
 */
@Composable
fun FeedPostAvatar(
    avatarUrl: String,
    letter: String,
    size: Dp = 40.dp,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(FlowChatLightColors.primary, Color(0xFFB794F4)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL falls back to the letter. The letter text is drawn as given, with no
        // trimming or length limit.
        if (avatarUrl.isNotBlank()) {
            FlowChatAsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = letter,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        }
    }
}

/**
 * Shows the post text, cut to a fixed number of lines with an ellipsis when the body is long, plus
 * a toggle to show all of it.
 */
@Composable
private fun ExpandableFeedPostBody(
    body: String,
    onLinkClick: (String) -> Unit,
) {
    // Keyed on `body`, so an edited body starts collapsed again.
    var expanded by remember(body) { mutableStateOf(false) }
    // Counts characters and newline-separated lines, not rendered lines. Example: a 100-character
    // body with seven lines (six breaks) is collapsible because 7 > 6. A 300-character single line
    // is collapsible because 300 > 240, even if it wraps to fewer than six lines, in which case
    // the toggle appears but nothing visibly changes.
    val collapsible = remember(body) {
        body.length > FEED_BODY_COLLAPSE_THRESHOLD || body.lineSequence().count() > FEED_BODY_COLLAPSED_LINES
    }
    val showCollapsed = collapsible && !expanded
    Column(modifier = Modifier.fillMaxWidth()) {
        FlowChatRichText(
            text = body,
            color = FlowChatLightColors.textDark,
            fontSize = 15.sp,
            lineHeight = 21.sp,
            maxLines = if (showCollapsed) FEED_BODY_COLLAPSED_LINES else Int.MAX_VALUE,
            overflow = if (showCollapsed) TextOverflow.Ellipsis else TextOverflow.Clip,
            linkColor = FlowChatLightColors.primary,
            onMentionClick = onLinkClick,
        )
        // The toggle only appears for collapsible bodies, and its label follows `expanded`.
        if (collapsible) {
            Text(
                text = stringResource(if (expanded) R.string.feed_show_less else R.string.feed_show_more),
                color = FlowChatLightColors.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { expanded = !expanded },
            )
        }
    }
}

/**
 * A fixed 4:3 box with a swipeable pager of cropped photos and a page counter overlay. Taps report
 * the zero-based page index.
 */
@Composable
private fun FeedPostPhotoCarousel(
    photoUrls: List<String>,
    onPhotoClick: (Int) -> Unit,
) {
    // The page count is read through a lambda, so the pager follows the current list size. The
    // pager state is not keyed on the list, so the current page is kept across recompositions.
    val pagerState = rememberPagerState(pageCount = { photoUrls.size })
    val carouselShape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(carouselShape)
            .background(FlowChatLightColors.hoverBg),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            userScrollEnabled = photoUrls.size > 1,
        ) { page ->
            Box(
                modifier = Modifier.fillMaxSize().clickable { onPhotoClick(page) },
            ) {
                FlowChatAsyncImage(
                    model = photoUrls[page],
                    contentDescription = stringResource(R.string.feed_photo_index, page + 1, photoUrls.size),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    requestSizePx = 1080,
                )
            }
        }
        // The counter is hidden for a single photo. It shows `currentPage + 1`, so the second of
        // four photos reads as 2 of 4.
        if (photoUrls.size > 1) {
            Text(
                text = stringResource(R.string.feed_photo_index, pagerState.currentPage + 1, photoUrls.size),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
