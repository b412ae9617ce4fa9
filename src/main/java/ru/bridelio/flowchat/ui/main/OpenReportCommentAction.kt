/*
 * Two-argument callback that opens the report flow for a comment under the bound post and ignores
 * its first argument.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class OpenReportCommentAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    (String, String) -> Unit {
    override fun invoke(unused: String, commentHash: String) {
        feedViewModel.openReportComment(post.postHash, commentHash)
    }
}
