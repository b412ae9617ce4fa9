/*
 * Captures every argument of one comments-section call so the call can be repeated later. When
 * invoked with a Composer and an Int, it passes all captured values, followed by those two, to
 * restartFeedCommentsSectionAfterEarlyExit.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback for the comments section. */
class FeedCommentsSectionEarlyExitRestart(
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
     * Only composer and force come from the caller; changed0 to changed2, the lambdas and the
     * modifier are replayed exactly as captured.
     */
    override fun invoke(composer: Composer, force: Int) {
        restartFeedCommentsSectionAfterEarlyExit(text, count, enabled, onEdit, onDelete, onLike, content, onReply, onMore, onOpen, modifier, changed0, changed1, changed2, composer, force)
    }
}
