/*
 * Renders chat message text in Jetpack Compose, plus link preview cards and an external-link
 * confirmation dialog. ChatMessageTextWithLinks asks ChatMessageLinks.parseBlocks to split the
 * text into markdown blocks, then draws each one: headings, lists and plain text through
 * FlowChatRichText, and code blocks and tables through the two private helpers. Every text-drawing
 * path passes on the same three callbacks for URLs, mentions and tags, so taps anywhere in the
 * message reach the caller. ChatLinkPreviewCard loads preview metadata on the IO dispatcher, shows
 * a skeleton while loading and draws nothing if loading yields null. The dialog only reports
 * confirm or dismiss and leaves opening the link to the caller.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatLinkPreviewMeta
import ru.bridelio.flowchat.data.ChatMarkdownBlock
import ru.bridelio.flowchat.data.ChatMessageLinks
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatRichText
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily
import ru.bridelio.flowchat.ui.theme.scaledMessageSp

/**
 * Draws one message body, either as a single rich-text run or as a column of markdown blocks.
 * linksEnabled is passed to the parser along with the text. The three open callbacks are handed
 * unchanged to every FlowChatRichText it creates, including those inside tables.
 */
@Composable
fun ChatMessageTextWithLinks(
    text: String,
    color: Color,
    isDark: Boolean,
    onRequestOpenUrl: (String) -> Unit,
    onRequestOpenMention: (String) -> Unit = {},
    onRequestOpenTag: (String) -> Unit = {},
    linksEnabled: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Keying remember on text and linksEnabled means parsing runs again only when one of them
    // changes, not on every recomposition.
    val blocks = remember(text, linksEnabled) { ChatMessageLinks.parseBlocks(text, linksEnabled) }
    // A single Text block means the message has no markdown structure, so the column wrapper is
    // skipped.
    if (blocks.size == 1 && blocks.first() is ChatMarkdownBlock.Text) {
        // The original text is passed here rather than the block's text, and the caller's modifier
        // is applied directly to this one composable.
        FlowChatRichText(
            text = text,
            color = color,
            modifier = modifier,
            fontSize = 15f.scaledMessageSp(),
            lineHeight = 22f.scaledMessageSp(),
            isDark = isDark,
            onRequestOpenUrl = onRequestOpenUrl,
            onRequestOpenMention = onRequestOpenMention,
            onRequestOpenTag = onRequestOpenTag
        )
        // Returning early keeps the column layout below from also being emitted for plain
        // messages.
        return
    }
    // The caller's modifier goes on the column, and blocks sit 8dp apart, left-aligned.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Blocks are drawn in parser order, and the when covers each ChatMarkdownBlock subtype
        // this code handles.
        blocks.forEach { block ->
            when (block) {
                is ChatMarkdownBlock.Text -> {
                    // Blank text blocks emit nothing, so they add neither an empty line nor an
                    // extra 8dp gap in the column.
                    if (block.text.isNotBlank()) {
                        FlowChatRichText(
                            text = block.text,
                            color = color,
                            fontSize = 15f.scaledMessageSp(),
                            lineHeight = 22f.scaledMessageSp(),
                            isDark = isDark,
                            onRequestOpenUrl = onRequestOpenUrl,
                            onRequestOpenMention = onRequestOpenMention,
                            onRequestOpenTag = onRequestOpenTag
                        )
                    }
                }
                is ChatMarkdownBlock.Heading -> {
                    // Heading size shrinks with level: level 1 gets 20, level 2 gets 18, level 3
                    // gets 16.5, and level 4 or any other value gets 15.5.
                    val fontSize = when (block.level) {
                        1 -> 20f
                        2 -> 18f
                        3 -> 16.5f
                        else -> 15.5f
                    }
                    // Line heights follow the same steps as the font sizes above, so a level 2
                    // heading is drawn at 18 with line height 24, both scaled by scaledMessageSp.
                    val headingLineHeight = when (block.level) {
                        1 -> 26f
                        2 -> 24f
                        3 -> 22f
                        else -> 21f
                    }
                    // Headings reuse FlowChatRichText, so links, mentions and tags inside a
                    // heading stay tappable.
                    FlowChatRichText(
                        text = block.text,
                        color = color,
                        fontSize = fontSize.scaledMessageSp(),
                        lineHeight = headingLineHeight.scaledMessageSp(),
                        isDark = isDark,
                        onRequestOpenUrl = onRequestOpenUrl,
                        onRequestOpenMention = onRequestOpenMention,
                        onRequestOpenTag = onRequestOpenTag
                    )
                }
                is ChatMarkdownBlock.ListBlock -> {
                    // List items sit 4dp apart, closer than the 8dp gap between blocks, so a list
                    // reads as one unit.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The index is zero-based and is used only to number ordered lists.
                        block.items.forEachIndexed { index, item ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Ordered numbering counts from block.start: with start 3, items
                                // at index 0, 1 and 2 read "3.", "4." and "5.".
                                val bullet = if (block.ordered) {
                                    "${block.start + index}."
                                } else {
                                    "\u0432\u0402\u045e"
                                }
                                // The marker is plain Text at the body size and line height, so it
                                // lines up with the first line of the item because the row uses
                                // top alignment.
                                Text(
                                    text = bullet,
                                    color = color.copy(alpha = 0.85f),
                                    fontSize = 15f.scaledMessageSp(),
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = interFontFamily,
                                    lineHeight = 22f.scaledMessageSp()
                                )
                                // weight(1f) gives the item all width left after the marker, so
                                // long items wrap under themselves and not under the marker.
                                FlowChatRichText(
                                    text = item,
                                    color = color,
                                    fontSize = 15f.scaledMessageSp(),
                                    lineHeight = 22f.scaledMessageSp(),
                                    isDark = isDark,
                                    onRequestOpenUrl = onRequestOpenUrl,
                                    onRequestOpenMention = onRequestOpenMention,
                                    onRequestOpenTag = onRequestOpenTag,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
                is ChatMarkdownBlock.HorizontalRule -> {
                    // A 1dp line with 6dp padding above and below; its color follows isDark, using
                    // the light palette border color in light mode.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .height(1.dp)
                            .background(if (isDark) Color.White.copy(alpha = 0.28f) else FlowChatLightColors.border)
                    )
                }
                is ChatMarkdownBlock.CodeBlock -> {
                    // Code blocks go to the helper below, which adds the language header and copy
                    // action.
                    BotMarkdownCodeBlock(
                        language = block.language,
                        code = block.code,
                        color = color,
                        isDark = isDark
                    )
                }
                is ChatMarkdownBlock.Table -> {
                    // Tables get the same callbacks so rich text inside cells stays interactive.
                    BotMarkdownTable(
                        table = block,
                        color = color,
                        isDark = isDark,
                        onRequestOpenUrl = onRequestOpenUrl,
                        onRequestOpenMention = onRequestOpenMention,
                        onRequestOpenTag = onRequestOpenTag
                    )
                }
            }
        }
    }
}

/**
 * Draws a markdown table as a horizontally scrollable grid of fixed 160dp columns. The header row
 * and every data row use the same cell width and 6dp spacing, so columns line up. With 3 headers
 * the content is 3 × 160 + 2 × 6 + 16 = 508dp wide, plus the 1dp border, often wider than the
 * screen, which is why the outer row scrolls.
 */
@Composable
private fun BotMarkdownTable(
    table: ChatMarkdownBlock.Table,
    color: Color,
    isDark: Boolean,
    onRequestOpenUrl: (String) -> Unit,
    onRequestOpenMention: (String) -> Unit,
    onRequestOpenTag: (String) -> Unit
) {
    // Each color pair picks a translucent white on dark backgrounds and a tint of the message
    // color or the light palette otherwise.
    val borderColor = if (isDark) Color.White.copy(alpha = 0.22f) else FlowChatLightColors.border
    val headerBg = if (isDark) Color.White.copy(alpha = 0.14f) else color.copy(alpha = 0.08f)
    val rowFooterBg = if (isDark) Color.White.copy(alpha = 0.07f) else color.copy(alpha = 0.04f)
    // Fixed width is what keeps header and body columns aligned, since each row is laid out on its
    // own.
    val cellWidth = 160.dp
    // Scroll state is remembered so the horizontal offset survives recomposition.
    val scroll = rememberScrollState()
    val tableBg = if (isDark) Color.White.copy(alpha = 0.06f) else FlowChatLightColors.surface.copy(alpha = 0.55f)

    // Header cells are built as a RowScope lambda and passed as the content of the header Row
    // below.
    val headerContent: @Composable RowScope.() -> Unit = {
        table.headers.forEach { cell ->
            Box(modifier = Modifier.width(cellWidth), contentAlignment = Alignment.TopStart) {
                FlowChatRichText(
                    text = cell,
                    color = color,
                    fontSize = 13f.scaledMessageSp(),
                    lineHeight = 18f.scaledMessageSp(),
                    isDark = isDark,
                    onRequestOpenUrl = onRequestOpenUrl,
                    onRequestOpenMention = onRequestOpenMention,
                    onRequestOpenTag = onRequestOpenTag,
                    modifier = Modifier.width(cellWidth)
                )
            }
        }
    }

    // The scroll sits on this outer row, so the rounded, bordered table moves as one piece.
    Row(
        modifier = Modifier.horizontalScroll(scroll),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Clipping before the background keeps the fill inside the 10dp rounded corners that the
        // border also draws.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(tableBg)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
        ) {
            // Header padding is 7dp vertically against 6dp for body rows, giving the header a
            // slightly taller band.
            Row(
                modifier = Modifier
                    .background(headerBg)
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                content = headerContent
            )
            // Row count comes from table.rows, while column count always comes from the headers.
            table.rows.forEachIndexed { rowIndex, row ->
                val zebra = rowIndex % 2 == 1
                // Odd indices are shaded: in rows 0, 1 and 2, only row 1 gets the tinted
                // background, the others stay transparent.
                Row(
                    modifier = Modifier
                        .background(if (zebra) rowFooterBg else Color.Transparent)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One cell per header column; missing cells render empty.
                    table.headers.indices.forEach { cellIndex ->
                        val cell = row.getOrElse(cellIndex) { "" }
                        // Cells past the header count are never visited, so a row with more cells
                        // than headers has its extra cells left out.
                        Box(modifier = Modifier.width(cellWidth), contentAlignment = Alignment.TopStart) {
                            // Cells use a smaller 13 size with line height 18, scaled by
                            // scaledMessageSp like the body text.
                            FlowChatRichText(
                                text = cell,
                                color = color,
                                fontSize = 13f.scaledMessageSp(),
                                lineHeight = 18f.scaledMessageSp(),
                                isDark = isDark,
                                onRequestOpenUrl = onRequestOpenUrl,
                                onRequestOpenMention = onRequestOpenMention,
                                onRequestOpenTag = onRequestOpenTag,
                                modifier = Modifier.width(cellWidth)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a fenced code block: a header row with the language and a copy action, then the code in a
 * monospace font.
 */
@Composable
private fun BotMarkdownCodeBlock(
    language: String,
    code: String,
    color: Color,
    isDark: Boolean
) {
    // The clipboard manager is read from composition here because the click lambda below cannot
    // read composition locals.
    val clipboard = LocalClipboardManager.current
    // The trimmed language decides whether a label is shown, so a language made only of spaces
    // counts as none.
    val lang = language.trim()
    val border = if (isDark) Color.White.copy(alpha = 0.22f) else FlowChatLightColors.border
    val headerBg = if (isDark) Color.White.copy(alpha = 0.12f) else color.copy(alpha = 0.08f)
    val blockBg = if (isDark) Color.White.copy(alpha = 0.06f) else FlowChatLightColors.surface.copy(alpha = 0.55f)
    // Code lines are not wrapped; this scroll state lets long lines scroll sideways inside the
    // block.
    val scroll = rememberScrollState()

    // Unlike the table, this column has no width modifier of its own, so its width follows its
    // content and the caller's constraints.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, border, RoundedCornerShape(10.dp))
            .background(blockBg)
    ) {
        // SpaceBetween puts the language label at the start and the copy action at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBg)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is cut to one line with an ellipsis so a long language string cannot push
            // the copy action away.
            if (lang.isNotBlank()) {
                Text(
                    text = lang,
                    color = color.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // With SpaceBetween, a single child would sit at the start, so this 1dp
                // placeholder keeps the copy action on the right.
                Box(modifier = Modifier.width(1.dp))
            }
            // Tapping the label copies the raw code string, without the language, as an
            // AnnotatedString.
            Text(
                text = "Копировать",
                color = (if (isDark) Color.White else color).copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                modifier = Modifier.clickable { clipboard.setText(AnnotatedString(code)) }
            )
        }
        // The scroll is applied after the padding, so the 10dp inset stays fixed while the text
        // scrolls.
        Text(
            text = code,
            color = (if (isDark) Color.White else color).copy(alpha = 0.92f),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .horizontalScroll(scroll)
        )
    }
}

/**
 * Shows a preview card for one URL. State is keyed on the URL, so a new URL starts from a blank,
 * loading state. While loading, a skeleton is shown and taps are ignored. Once loaded, the card
 * opens the URL through the callback. If loading returns null, the card draws nothing at all.
 */
@Composable
fun ChatLinkPreviewCard(
    url: String,
    isDark: Boolean,
    onRequestOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // remember(url) throws away meta, loading and failed when the URL changes, so an old preview
    // is never shown for a new link.
    var meta by remember(url) { mutableStateOf<ChatLinkPreviewMeta?>(null) }
    var loading by remember(url) { mutableStateOf(true) }
    var failed by remember(url) { mutableStateOf(false) }

    // LaunchedEffect(url) cancels a running load when the URL changes or the card leaves
    // composition, and starts a new one.
    LaunchedEffect(url) {
        loading = true
        failed = false
        // loadLinkPreview runs on Dispatchers.IO, keeping its work off the main thread; the result
        // is written back after the coroutine resumes.
        meta = withContext(Dispatchers.IO) { loadLinkPreview(url) }
        loading = false
        // A null result counts as failure, and failure is decided only once loading has finished.
        failed = meta == null
    }

    // Returning before the Column means a failed preview takes no space in the message.
    if (failed && !loading) return

    val cardBg = if (isDark) Color.White.copy(alpha = 0.14f) else FlowChatLightColors.surface
    val titleColor = if (isDark) Color.White else FlowChatLightColors.textDark
    val mutedColor = if (isDark) Color.White.copy(alpha = 0.75f) else FlowChatLightColors.textMuted

    // Clipping comes before background and clickable, so both the fill and the touch ripple keep
    // the 12dp rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(cardBg)
            .clickable(enabled = !loading) { onRequestOpenUrl(url) }
            .padding(0.dp)
    ) {
        // The skeleton bars use widths of 70%, 100% and 45% with fading alpha, standing in for
        // title, description and host.
        if (loading) {
            // Placeholder skeleton while the preview is loading.
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(0.7f)
                        .height(14.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(mutedColor.copy(alpha = 0.25f))
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(mutedColor.copy(alpha = 0.18f))
                )
                Box(
                    Modifier
                        .fillMaxWidth(0.45f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(mutedColor.copy(alpha = 0.15f))
                )
            }
            // Leaves the Column lambda early so the loaded layout below is not drawn under the
            // skeleton.
            return@Column
        }

        // meta is a delegated var, so it is copied to a local; if it is still null, the card body
        // stays empty.
        val preview = meta ?: return@Column
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The thumbnail is shown only when an image URL exists, and only its left corners are
            // rounded to match the card edge.
            if (preview.imageUrl.isNotBlank()) {
                FlowChatAsyncImage(
                    url = preview.imageUrl,
                    modifier = Modifier
                        .width(96.dp)
                        .height(72.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 12.dp,
                                topEnd = 0.dp,
                                bottomEnd = 0.dp,
                                bottomStart = 12.dp
                            )
                        ),
                    contentScale = ContentScale.Crop
                )
            }
            // weight(1f) lets the text column take all width left beside the optional 96dp
            // thumbnail.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Title falls back step by step: a blank title uses the host, and a blank host too
                // uses the raw URL, so the line is never empty.
                Text(
                    text = preview.title.ifBlank { preview.host }.ifBlank { url },
                    color = titleColor,
                    fontSize = 13f.scaledMessageSp(),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The description is optional and limited to two lines, like the title.
                if (preview.description.isNotBlank()) {
                    Text(
                        text = preview.description,
                        color = mutedColor,
                        fontSize = 11f.scaledMessageSp(),
                        fontFamily = interFontFamily,
                        lineHeight = 14f.scaledMessageSp(),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The footer row pairs the optional favicon with a short form of the preview's URL
                // host.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    if (preview.faviconUrl.isNotBlank()) {
                        FlowChatAsyncImage(
                            url = preview.faviconUrl,
                            modifier = Modifier
                                .size(14.dp)
                                .clip(RoundedCornerShape(2.dp)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // The host is taken from preview.url, which may differ from the url argument
                    // the card was created with.
                    Text(
                        text = ChatMessageLinks.shortHost(preview.url),
                        color = mutedColor,
                        fontSize = 10f.scaledMessageSp(),
                        fontFamily = interFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * A confirmation dialog that shows the full URL before an external link is opened. The dialog does
 * not open anything itself: both tapping outside and the cancel button call onDismiss, and only
 * the confirm button calls onConfirm.
 */
@Composable
fun ExternalLinkConfirmDialog(
    url: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Colors here come from the light palette whatever the current theme, and the texts come from
    // string resources.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(R.string.external_link_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The warning text uses 14sp with an 18sp line height.
                Text(
                    text = stringResource(R.string.external_link_warning),
                    fontSize = 14.sp,
                    fontFamily = interFontFamily,
                    lineHeight = 18.sp
                )
                // Small muted label shown above the URL box.
                Text(
                    text = stringResource(R.string.external_link_url_label),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = interFontFamily
                )
                // The whole URL is shown without maxLines, so the user can read the full address
                // before confirming.
                Text(
                    text = url,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(FlowChatLightColors.bg)
                        .padding(10.dp),
                    color = FlowChatLightColors.primary,
                    fontSize = 12.sp,
                    fontFamily = interFontFamily
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Confirm comes first as the confirmButton slot; the dialog stays shown until the
                // caller changes its state.
                Text(stringResource(R.string.external_link_open))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel reports the same way as dismissing the dialog from outside.
                Text(stringResource(R.string.external_link_cancel))
            }
        }
    )
}
