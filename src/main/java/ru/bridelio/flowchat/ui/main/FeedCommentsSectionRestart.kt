/*
 * Stores the full argument list of a comments-section call. When invoked with a Composer and an
 * Int, it hands these values, plus those two, to restartFeedCommentsSection.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback for the comments section. */
class FeedCommentsSectionRestart(
    val text: String,
    val count: Int,
    val enabled: Boolean,
    val onEdit: Function1<*, *>,
    val onDelete: Function1<*, *>,
    val onLike: Function2<*, *, *>,
    val content: Function6<*, *, *, *, *, *, *>,
    val onReply: Function1<*, *>,
    val onMore: Function1<*, *>,
    val onOpen: Function1<*, *>,
    val modifier: Modifier,
    val changed0: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * The captured changed0 to changed2 are passed on unchanged, so the repeated call receives the
     * same values as the captured one.
     */
    override fun invoke(composer: Composer, force: Int) {
        restartFeedCommentsSection(text, count, enabled, onEdit, onDelete, onLike, content, onReply, onMore, onOpen, modifier, changed0, changed1, changed2, composer, force)
    }
}
