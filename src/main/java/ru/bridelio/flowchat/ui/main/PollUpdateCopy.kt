/*
 * Post transform that replaces only the poll; a null poll gives a copy with no poll.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPollUi
import ru.bridelio.flowchat.data.FeedPostUi

internal class PollUpdateCopy(
    private val poll: FeedPollUi?
) : (FeedPostUi) -> FeedPostUi {
    override fun invoke(p: FeedPostUi): FeedPostUi =
        p.copy(poll = poll)
}
