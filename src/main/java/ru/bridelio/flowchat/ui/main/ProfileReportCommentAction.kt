/*
 * A two-string callback that opens a report for a comment on one post. The first string is ignored
 * and the second is the comment hash.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ProfileReportCommentAction(
    private val feedViewModel: FeedViewModel,
    private val post: FeedPostUi,
) : Function2<String, String, Unit> {
    override fun invoke(ignored: String, commentHash: String) {
        feedViewModel.openReportComment(post.postHash, commentHash)
    }
}
