/*
 * Renders a chat message string with markdown styles, mentions, hashtags, links, inline smiles and
 * spoilers. FlowChatRichText first parses the text into parts. If every part is plain, it draws an
 * ordinary Text. Otherwise appendMessageParts builds an AnnotatedString that tags each clickable
 * span with a string annotation, and smiles become inline content keyed by smileInlineContentId.
 * ChatClickableRichText keeps the latest layout and turns a tap into a character offset. The click
 * handler then checks that offset against the annotations in a fixed priority order, either
 * flipping the local spoiler state or calling one of the open callbacks.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.data.ChatMarkdownStyle
import ru.bridelio.flowchat.data.ChatMessageLinks
import ru.bridelio.flowchat.data.ChatMessageTextPart
import ru.bridelio.flowchat.data.ChatSmilePack
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * These tags are used both when pushing annotations and when looking them up on tap, so the two
 * sides must use the same constants.
 */
private const val ANNOTATION_URL = "url"
private const val ANNOTATION_MENTION = "mention"
private const val ANNOTATION_HASHTAG = "hashtag"
private const val ANNOTATION_SPOILER = "spoiler"

@Composable
fun FlowChatRichText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 21.sp,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    mentionColor: Color = FlowChatLightColors.primary,
    linkColor: Color = mentionColor,
    dimmed: Boolean = false,
    onUrlClick: (String) -> Unit = {},
    onMentionClick: (String) -> Unit = {},
    onHashtagClick: (String) -> Unit = {},
    isDark: Boolean = false,
    onRequestOpenUrl: (String) -> Unit = onUrlClick,
    onRequestOpenMention: (String) -> Unit = onMentionClick,
    onRequestOpenTag: (String) -> Unit = onHashtagClick,
    ) {
    // Parsing runs again only when the text itself changes.
    val parts = remember(text) { ChatMessageLinks.parseRichParts(text) }
    val hasOnlyPlain = parts.all { it is ChatMessageTextPart.Plain }

    // With only plain parts there are no annotations or smiles, so tap handling and inline content
    // are skipped entirely.
    if (hasOnlyPlain) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontFamily = interFontFamily,
            lineHeight = lineHeight,
            overflow = overflow,
            maxLines = maxLines,
            )
        return
    }

    // One flag covers every spoiler in the message, so revealing one reveals all. Once revealed,
    // spoiler spans no longer carry the spoiler annotation, so further taps cannot hide them
    // again.
    var spoilerRevealed by remember { mutableStateOf(false) }
    // When dimmed or on a dark bubble, mentions, hashtags and links take the text color at 0.95
    // alpha instead of their own colors.
    val effectiveMentionColor = if (dimmed || isDark) color.copy(alpha = 0.95f) else mentionColor
    val effectiveLinkColor = if (dimmed || isDark) color.copy(alpha = 0.95f) else linkColor
    // spoilerRevealed is a key so the string is rebuilt with visible spoiler text and without
    // spoiler annotations when the flag flips.
    val annotated = remember(parts, color, effectiveMentionColor, effectiveLinkColor, spoilerRevealed) {
        buildAnnotatedString {
            appendMessageParts(parts, color, effectiveMentionColor, effectiveLinkColor, spoilerRevealed)
        }
    }
    // For example, the default 15.sp font gives square smile placeholders of 19.5.sp.
    val smileSize = fontSize * 1.3f
    // Repeated smiles share one map key because the id depends only on the file name; associate
    // keeps the last entry, which renders the same content.
    val inlineContent = remember(parts, smileSize) {
        parts
            .filterIsInstance<ChatMessageTextPart.Smile>()
            .associate { part ->
                smileInlineContentId(part.file) to InlineTextContent(
                    Placeholder(
                        width = smileSize,
                        height = smileSize,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                    ),
                ) {
                    FlowChatSmileImage(
                        ChatSmilePack.smileUrlFromFile(part.file),
                        null,
                        Modifier.fillMaxSize(),
                    )
                }
            }
    }
    val textStyle = TextStyle(
        color = color,
        fontSize = fontSize,
        fontFamily = interFontFamily,
        lineHeight = lineHeight,
    )
    // Each lookup queries the range offset..offset, so it finds annotations whose span covers the
    // tapped character. The when order sets the priority: spoiler, then mention, hashtag, link. A
    // mention inside a hidden spoiler therefore reveals the spoiler instead of opening the
    // mention.
    val handleTextClick = remember(annotated, onRequestOpenUrl, onRequestOpenMention, onRequestOpenTag) {
        { offset: Int ->
            val spoilerTap = annotated.getStringAnnotations(ANNOTATION_SPOILER, offset, offset).firstOrNull()
            val mentionTap = annotated.getStringAnnotations(ANNOTATION_MENTION, offset, offset).firstOrNull()
            val hashtagTap = annotated.getStringAnnotations(ANNOTATION_HASHTAG, offset, offset).firstOrNull()
            val utlTap = annotated.getStringAnnotations(ANNOTATION_URL, offset, offset).firstOrNull()
            when {
                spoilerTap != null -> spoilerRevealed = !spoilerRevealed
                mentionTap != null -> onRequestOpenMention(mentionTap.item)
                hashtagTap != null -> onRequestOpenTag(hashtagTap.item)
                utlTap != null -> {
                    // The URL is passed through sanitizeHttpUrl first; when that returns null, the
                    // tap does nothing.
                    ChatMessageLinks.sanitizeHttpUrl(utlTap.item)?.let(onRequestOpenUrl)
                }
            }
        }
    }
    ChatClickableRichText(
        text = annotated,
        modifier = modifier,
        style = textStyle,
        maxLines = maxLines,
        overflow = overflow,
        inlineContent = inlineContent,
        onClick = handleTextClick,
    )
}

/**
 * The builder recurses into Styled parts, so nested styles stack through withStyle. Every
 * pushStringAnnotation is matched by a pop in the same branch, which keeps the annotation stack
 * balanced.
 */
private fun AnnotatedString.Builder.appendMessageParts(
    parts: List<ChatMessageTextPart>,
    textColor: Color,
    mentionColor: Color,
    linkColor: Color,
    spoilerRevealed: Boolean,
) {
    for (part in parts) {
        when (part) {
            is ChatMessageTextPart.Plain -> {
                // Empty plain parts are skipped so they add no zero-length styled spans.
                if (part.text.isEmpty()) continue
                withStyle(SpanStyle(color = textColor)) { append(part.text) }
            }

            is ChatMessageTextPart.Smile -> {
                // The alternate text takes up the placeholder's character range in the string. It
                // carries no annotation, so taps on a smile are ignored.
                appendInlineContent(smileInlineContentId(part.file), "\uD83D\uDE42")
            }

            is ChatMessageTextPart.Styled -> {
                val style = when (part.style) {
                    ChatMarkdownStyle.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                    ChatMarkdownStyle.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                    ChatMarkdownStyle.STRIKE -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                    ChatMarkdownStyle.UNDERLINE -> SpanStyle(textDecoration = TextDecoration.Underline)
                    ChatMarkdownStyle.CODE -> SpanStyle(fontFamily = FontFamily.Monospace)
                    // A hidden spoiler keeps its text in the layout but draws it fully transparent
                    // over a 12% tint of the text color, so the bubble size does not change when
                    // it is revealed.
                    ChatMarkdownStyle.SPOILER -> if (spoilerRevealed) {
                        SpanStyle(color = textColor)
                    } else {
                        SpanStyle(
                            color = textColor.copy(alpha = 0f),
                            background = textColor.copy(alpha = 0.12f),
                        )
                    }
                }

                withStyle(style) {
                    // While hidden, the whole spoiler range gets one annotation and its children
                    // are built with false. Any tap inside it therefore hits the spoiler check
                    // first.
                    if (part.style == ChatMarkdownStyle.SPOILER && !spoilerRevealed) {
                        pushStringAnnotation(ANNOTATION_SPOILER, ANNOTATION_SPOILER)
                        appendMessageParts(part.parts, textColor, mentionColor, linkColor, false)
                        pop()
                    } else {
                        appendMessageParts(part.parts, textColor, mentionColor, linkColor, spoilerRevealed)
                    }
                }
            }

            is ChatMessageTextPart.Mention -> {
            // The annotation stores the username, which onRequestOpenMention receives, while the
            // visible text is displayText.
            pushStringAnnotation(ANNOTATION_MENTION, part.username)
            withStyle(
                SpanStyle(
                    color = mentionColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            ) {
                append(part.displayText)
            }
            pop()
            }
            is ChatMessageTextPart.Hashtag -> {
                // Hashtags reuse the mention color. The annotation holds the bare tag, while the
                // displayed text adds a leading '#'.
                pushStringAnnotation(ANNOTATION_HASHTAG, part.tag)
                withStyle(
                    SpanStyle(
                        color = mentionColor,
                        fontWeight = FontWeight.SemiBold,
                    ),
                ) {
                    append("#${part.tag}")
                }
                pop()
            }
            is ChatMessageTextPart.Link -> {
                // The raw URL is stored here and sanitized only when it is tapped.
                pushStringAnnotation(ANNOTATION_URL, part.link.url)
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium,
                        textDecoration = TextDecoration.Underline,
                    ),
                ) {
                    append(part.link.displayText)
                }
                pop()
            }
        }
    }
}

/**
 * The "smile:" prefix ties each inline placeholder to its entry in the inlineContent map built in
 * FlowChatRichText.
 */
private fun smileInlineContentId(file: String): String = "smile:$file"

@Composable
private fun ChatClickableRichText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    onClick: (Int) -> Unit,
) {
    // Holds the layout from the most recent onTextLayout call. Taps made before the first layout
    // are ignored.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = text,
        modifier = modifier.pointerInput(onClick) {
            detectTapGestures { pos ->
                val offset = layoutResult?.getOffsetForPosition(pos) ?: return@detectTapGestures
                onClick(offset)
            }
        },
        style = style,
        onTextLayout = { layoutResult = it },
        maxLines = maxLines,
        overflow = overflow,
        inlineContent = inlineContent,
    )
}
