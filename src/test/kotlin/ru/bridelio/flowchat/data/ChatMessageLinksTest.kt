package ru.bridelio.flowchat.data

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Message rendering rests on splitting markdown into styled parts and links. */
@RunWith(RobolectricTestRunner::class)
// The plain Application hosts this parser test, without FlowChatApplication's start-up work.
@Config(application = Application::class)
class ChatMessageLinksTest {

    @Test
    fun markdownStylesNestAroundLinksThatKeepLabelAndTarget() {
        val parts = ChatMessageLinks.parseRichParts("**[docs](https://x.example/a)**[b](http://b.example)")

        assertEquals(
            listOf(
                ChatMessageTextPart.Styled(
                    ChatMarkdownStyle.BOLD,
                    listOf(ChatMessageTextPart.Link(ChatTextLink("docs", "https://x.example/a"))),
                ),
                ChatMessageTextPart.Link(ChatTextLink("b", "http://b.example")),
            ),
            parts,
        )
        // Plain text stays one part: the blank mention and URL patterns of this source find nothing.
        assertEquals(listOf(ChatMessageTextPart.Plain("hello @anna")), ChatMessageLinks.parseRichParts("hello @anna"))
    }
}
