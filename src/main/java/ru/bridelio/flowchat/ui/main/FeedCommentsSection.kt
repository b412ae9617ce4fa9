/*
 * Renders the comment thread under one feed post: it loads comments the first time the section is
 * expanded, shows a loading, error, empty or list state, and lets the user reply to a comment,
 * attach a gallery photo and send a new comment. Loading and posting go through suspend callbacks
 * supplied by the caller, and their results are kept in local Compose state. Part of that state is
 * keyed on the post hash. A successful post appends the new comment locally and reports the total
 * count returned by the callback upward. FeedCommentRow draws each comment, FeedCommentAvatar
 * draws its avatar, and parseAvatarColor turns the stored hex string into a colour.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatRichText
import ru.bridelio.flowchat.ui.components.rememberGalleryImagePicker
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Shared accent used for author names, links, the reply label and the text cursor; it is internal,
 * so other files in this module can use it too.
 */
internal val FeedCommentAuthorColor = Color(0xFF2A5885)
/**
 * Send icon tints: the enabled tint applies when the draft has non-blank text or a photo is
 * attached, otherwise the disabled tint applies.
 */
private val FeedCommentSendEnabled = Color(0xFF2A5885)
private val FeedCommentSendDisabled = Color(0xFF818C99)

/**
 * The caller owns the expanded flag and the comment count. postComment receives the context, the
 * post hash, the trimmed text, the reply target's hash (empty when not replying) and an optional
 * photo URI. It returns the created comment together with the updated total, which is then passed
 * to onCommentsCountChanged.
 */
@Composable
internal fun FeedCommentsSection(
    postHash: String,
    commentsCount: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onCommentsCountChanged: (Int) -> Unit,
    loadComments: suspend (String) -> List<FeedCommentUi>,
    postComment: suspend (
        Context,
        String,
        String,
        String,
        Uri?,
    ) -> Pair<FeedCommentUi, Int>,
    onAuthorClick: (String) -> Unit = {},
    onLinkClick: (String) -> Unit = {},
    onReportClick: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only loading, comments and replyTarget are keyed on postHash, so switching to another post
    // resets them. The sending flag, both error messages, the draft and the photo are remembered
    // without a key, so they carry over when postHash changes in the same composition slot.
    var loading by remember(postHash) { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var submitError by remember { mutableStateOf<String?>(null) }
    var comments by remember(postHash) { mutableStateOf<List<FeedCommentUi>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var replyTarget by remember(postHash) { mutableStateOf<FeedCommentUi?>(null) }
    val context = LocalContext.current
    // Picking an image stores its URI for the next send and clears any earlier send error, so a
    // stale failure message does not remain beside a new attachment.
    val pickCommentPhoto = rememberGalleryImagePicker { uri ->
        photoUri = uri
        submitError = null
    }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever expanded or postHash changes. It fetches only when the section
    // is open, nothing is cached yet and no load is running, so collapsing and reopening a post
    // with comments does not fetch again. A post whose list came back empty is fetched again on
    // every reopen, because an empty list looks the same as not loaded.
    LaunchedEffect(expanded, postHash) {
        if (!expanded || comments.isNotEmpty() || loading) return@LaunchedEffect
        loading = true
        loadError = null
        runCatching { loadComments(postHash) }
            .onSuccess { comments = it }
            .onFailure {
                // runCatching would otherwise catch the cancellation thrown when the effect is
                // restarted or leaves composition; rethrowing lets the coroutine end instead of
                // recording a bogus error message.
                if (it is CancellationException) throw it
                // A failure that has no message leaves loadError null, so the UI then shows the
                // empty-state text rather than the retry branch.
                loadError = it.message
            }
        loading = false
    }

    // Collapsing draws nothing, but all the remembered state above stays in place, so an unsent
    // draft and the loaded list survive a collapse.
    if (!expanded) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The branch order sets precedence: a running load hides any error, an error hides the
        // empty text, and the list appears only when none of these apply.
        when {
            loading -> {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = FlowChatLightColors.primary,
                    )
                }
            }
            loadError != null -> {
                Text(
                    loadError.orEmpty(),
                    fontSize = 13.sp,
                    color = Color(0xFFB91C1C),
                    fontFamily = interFontFamily,
                )
                // Retry repeats the same load in the composable's own coroutine scope rather than
                // through the LaunchedEffect, so it runs regardless of the effect's keys.
                TextButton(
                    onClick = {
                        scope.launch {
                            loading = true
                            loadError = null
                            runCatching { loadComments(postHash) }
                                .onSuccess { comments = it }
                                .onFailure { loadError = it.message }
                            loading = false
                        }
                    },
                ) {
                    Text(stringResource(R.string.feed_comments_retry))
                }
            }
            comments.isEmpty() -> {
                Text(
                    stringResource(R.string.feed_comments_empty),
                    fontSize = 13.sp,
                    color = FlowChatLightColors.textMuted,
                    modifier = Modifier.padding(vertical = 4.dp),
                    fontFamily = interFontFamily,
                )
            }
            else -> {
                // Rows are placed directly in the Column, not in a lazy list. Each row's reply
                // action makes that comment the reply target, and its report action forwards the
                // comment's hash.
                comments.forEach { item ->
                    FeedCommentRow(
                        item,
                        onAuthorClick,
                        onLinkClick,
                        { replyTarget = item },
                        { onReportClick(item.commentHash) },
                    )
                }
            }
        }

        // While a reply target is set, a banner shows the author and up to two lines of the
        // target's body. Cancel clears the target, and a successful send clears it too.
        replyTarget?.let { target ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(FlowChatLightColors.hoverBg)
                    .padding(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.feed_reply_to, target.authorName),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = FeedCommentAuthorColor,
                            fontFamily = interFontFamily,
                        )
                        Text(
                            target.body,
                            fontSize = 12.sp,
                            color = FlowChatLightColors.textMuted,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 2.dp),
                            fontFamily = interFontFamily,
                        )
                    }
                    TextButton(
                        onClick = { replyTarget = null },
                    ) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The input is a single-line field with sentence capitalization. It writes straight
            // into draft, and draft also drives the placeholder, the send button's enabled state
            // and its tint.
            BasicTextField(
                value = draft,
                onValueChange = {
                    draft = it
                },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(FlowChatLightColors.hoverBg)
                    .border(
                        1.dp,
                        FlowChatLightColors.border.copy(alpha = 0.7f),
                        RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                singleLine = true,
                maxLines = 1,
                textStyle = TextStyle(
                    color = FlowChatLightColors.textDark,
                    fontSize = 14.sp,
                    fontFamily = interFontFamily,
                ),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                decorationBox = { inner: @Composable () -> Unit ->
                    // Placeholder hint is drawn beneath the input while the draft is empty
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (draft.isEmpty()) {
                            Text(
                                text = stringResource(R.string.feed_comment_hint),
                                fontSize = 14.sp,
                                color = FlowChatLightColors.textMuted,
                                fontFamily = interFontFamily,
                            )
                        }
                        // The inner field is drawn after the hint, so it sits on top of the hint
                        // in the same Box.
                        inner()
                    }
                },
                cursorBrush = SolidColor(FeedCommentAuthorColor),
            )
            // Opens the gallery picker; the chosen URI reaches photoUri through the callback given
            // to rememberGalleryImagePicker.
            IconButton(
                onClick = { pickCommentPhoto() },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
            // While a photo is attached, a cropped 40dp thumbnail is shown with a close button
            // that only detaches the photo and leaves the draft text as it is.
            photoUri?.let { uri ->
                FlowChatAsyncImage(
                    model = uri,
                    contentDescription = stringResource(R.string.feed_comment_photo_attach),
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                IconButton(
                    onClick = { photoUri = null },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            // The click handler re-checks the input because the button's enabled flag uses the
            // untrimmed draft. The condition groups as (text empty and no photo) or sending. For
            // example, a draft of "   " with no photo is ignored, while " hi " is sent as "hi".
            // Any tap while sending is ignored.
            IconButton(
                onClick = {
                    val text = draft.trim()
                    val uri = photoUri
                    if (text.isEmpty() && uri == null || sending) return@IconButton
                    scope.launch {
                        sending = true
                        submitError = null
                        runCatching {
                            // When no reply target is set, an empty string is passed as the reply
                            // hash.
                            postComment(context, postHash, text, replyTarget?.commentHash.orEmpty(), uri)
                        }.onSuccess { (comment, count) ->
                            comments = comments + comment
                            onCommentsCountChanged(count)
                            // The draft, photo and reply target are cleared only on success, so
                            // after a failure the user can resend without retyping.
                            draft = ""
                            photoUri = null
                            replyTarget = null
                        }.onFailure {
                            submitError = it.message
                        }
                        // The sending flag is reset after either outcome, which re-enables the
                        // button and brings the send icon back.
                        sending = false
                    }
                },
                enabled = (draft.isNotBlank() || photoUri != null) && !sending,
                modifier = Modifier.size(40.dp),
            ) {
                // While a send is in flight, a small spinner takes the send icon's place inside
                // the same 40dp button.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = FeedCommentSendEnabled,
                    )
                } else {
                    Icon(
                        Icons.AutoMirrored.Outlined.Send,
                        contentDescription = stringResource(R.string.feed_comment_send),
                        modifier = Modifier.size(22.dp),
                        tint = if (draft.isBlank() && photoUri == null) {
                            FeedCommentSendDisabled
                        } else {
                            FeedCommentSendEnabled
                        },
                    )
                }
            }
        }

        // The send error appears below the input row and stays until the next send attempt or the
        // next picked photo clears it.
        submitError?.let {
            Text(
                it,
                fontSize = 12.sp,
                color = Color(0xFFB91C1C),
                modifier = Modifier.padding(start = 4.dp),
                fontFamily = interFontFamily,
            )
        }
    }
}

/**
 * Renders one comment. Replies are indented by 12dp. The avatar and the author name both open the
 * author's profile, but only when authorHash is non-blank; otherwise they are not clickable.
 */
@Composable
private fun FeedCommentRow(
    comment: FeedCommentUi,
    onAuthorClick: (String) -> Unit,
    onLinkClick: (String) -> Unit,
    onReplyClick: () -> Unit,
    onReportClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (comment.isReply) 12.dp else 0.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FeedCommentAvatar(
            avatarUrl = comment.avatarUrl,
            initial = comment.avatarLetter,
            bgColor = parseAvatarColor(comment.avatarColor),
            modifier = Modifier.clickable(
                enabled = comment.authorHash.isNotBlank(),
                onClick = { onAuthorClick(comment.authorHash) },
            ),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    comment.authorName,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = FeedCommentAuthorColor,
                    modifier = Modifier.clickable(
                        enabled = comment.authorHash.isNotBlank(),
                        onClick = { onAuthorClick(comment.authorHash) },
                    ),
                    fontFamily = interFontFamily,
                )
                // The timestamp is omitted when its label is blank, so the author name stands
                // alone in the header row.
                if (comment.createdAtLabel.isNotBlank()) {
                    Text(
                        comment.createdAtLabel,
                        fontSize = 11.sp,
                        color = FlowChatLightColors.textMuted,
                        fontFamily = interFontFamily,
                    )
                }
            }
            // When the comment quotes a parent, a shaded block shows the parent's author and, if
            // it is non-blank, its body as rich text. Mention taps in that block go to the same
            // onLinkClick as the main body.
            comment.replyTo?.let { reply ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(FlowChatLightColors.hoverBg)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    Text(
                        reply.authorName,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = FeedCommentAuthorColor,
                        fontFamily = interFontFamily,
                    )
                    if (reply.body.isNotBlank()) {
                        FlowChatRichText(
                            text = reply.body,
                            color = FlowChatLightColors.textMuted,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            linkColor = FeedCommentAuthorColor,
                            onMentionClick = onLinkClick,
                        )
                    }
                }
            }
            FlowChatRichText(
                text = comment.body,
                color = FlowChatLightColors.textDark,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                linkColor = FeedCommentAuthorColor,
                onMentionClick = onLinkClick,
            )
            // An attached photo is shown only for a non-blank URL, at full width and a fixed 180dp
            // height, cropped to fill.
            if (comment.photoUrl.isNotBlank()) {
                FlowChatAsyncImage(
                    model = comment.photoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.feed_reply),
                    fontSize = 12.sp,
                    color = FeedCommentAuthorColor,
                    modifier = Modifier.clickable { onReplyClick() },
                    fontFamily = interFontFamily,
                )
                // The report action is hidden on the user's own comments. Reply is always offered.
                if (!comment.isMine) {
                    Text(
                        stringResource(R.string.feed_report),
                        fontSize = 12.sp,
                        color = FlowChatLightColors.textMuted,
                        modifier = Modifier.clickable { onReportClick() },
                        fontFamily = interFontFamily,
                    )
                }
            }
        }
    }
}

/**
 * Draws a 32dp circle filled with bgColor. A non-blank avatarUrl draws the image over that fill;
 * otherwise the initial letter is shown in white on the colour.
 */
@Composable
private fun FeedCommentAvatar(
    avatarUrl: String,
    initial: String,
    bgColor: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(bgColor),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarUrl.isNotBlank()) {
            FlowChatAsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                initial,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                fontFamily = interFontFamily,
            )
        }
    }
}

// Falls back to the default avatar colour for anything that is not a six-digit hex value
private fun parseAvatarColor(hex: String): Color {
    // Surrounding spaces and one leading "#" are removed first. For example, " #1E88E5 " becomes
    // "1E88E5", which passes the length check and is parsed. "abc" fails the length check and gets
    // the fallback. An eight-digit ARGB value is also rejected by this check.
    val value = hex.trim().removePrefix("#")
    if (value.length != 6) return Color(0xFF7C3AED)
    // Six characters that are not valid hex, such as "zzzzzz", make parseColor throw. runCatching
    // turns that into the same fallback colour instead of a crash.
    return runCatching {
        Color(android.graphics.Color.parseColor("#$value"))
    }.getOrDefault(Color(0xFF7C3AED))
}
