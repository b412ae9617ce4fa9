/*
 * Opens the report flow for one comment on the captured post. The first string argument is
 * ignored.
 */
package ru.bridelio.flowchat.ui.main

internal class AuthorProfileReportCommentAction(
    private val feedViewModel: FeedViewModel,
    private val post: ru.bridelio.flowchat.data.FeedPostUi
) : Function2<String, String, Unit> {
    override fun invoke(ignored: String, commentHash: String) {
        feedViewModel.openReportComment(post.postHash, commentHash)
    }
}
