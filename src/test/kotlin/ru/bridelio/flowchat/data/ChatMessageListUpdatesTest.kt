package ru.bridelio.flowchat.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The message list rules chat jobs rest on: acks, pushes, server pages, delete, burn and edit. */
class ChatMessageListUpdatesTest {
    private fun msg(hash: String, text: String = hash, tempId: String? = null, outgoing: Boolean = false, pending: Boolean = false) =
        ChatMessageUi(
            messageHash = hash, senderHash = if (outgoing) "me" else "peer", senderName = "", text = text,
            content = ChatMessageContent(text = text), createdAt = "10:00", dayYmd = "2024-05-01",
            isOutgoing = outgoing, isRead = false, clientTempId = tempId, isPending = pending,
            uploadProgress = if (pending) 0.5f else null,
        )

    private val s1 = "0123456789abcdef"
    private val s2 = "fedcba9876543210"

    @Test
    fun ackBindsTheOptimisticRowInPlaceAndDropsAnEarlierPushedCopy() {
        val local = listOf(msg(s1), msg("android_1", "hi", tempId = "t1", outgoing = true, pending = true), msg(s2, "pushed", outgoing = true))
        val acked = ChatMessageListUpdates.applyAck(local, "t1", s2)
        assertEquals(listOf(s1, s2), acked.map { it.messageHash })
        val row = acked[1]
        assertEquals("hi", row.text)
        assertEquals("t1", row.clientTempId)
        assertFalse(row.isPending)
        assertNull(row.uploadProgress)
        assertFalse(row.isClientOptimistic())
        // A repeated ack, or one for an unknown temp id, changes nothing.
        assertSame(acked, ChatMessageListUpdates.applyAck(acked, "t1", s2))
        assertSame(acked, ChatMessageListUpdates.applyAck(acked, "t9", "aaaaaaaaaaaaaaaa"))
    }

    @Test
    fun pushesReplaceTheirTempRowAreIdempotentAndWaitForPendingOutgoing() {
        val local = listOf(msg("android_1", "draft", tempId = "t1", outgoing = true, pending = true), msg(s1))
        val pushed = ChatMessageListUpdates.appendPushed(local, listOf(msg(s2, "sent", tempId = "t1", outgoing = true)))
        assertEquals(listOf(s2, s1), pushed.map { it.messageHash })
        assertEquals("sent", pushed[0].text)
        assertFalse(pushed[0].isPending)
        assertSame(pushed, ChatMessageListUpdates.appendPushed(pushed, listOf(msg(s2))))
        // An outgoing push without a temp id waits while an optimistic outgoing row is pending.
        val withPending = local + msg("android_2", tempId = "t2", outgoing = true, pending = true)
        assertSame(withPending, ChatMessageListUpdates.appendPushed(withPending, listOf(msg("aaaaaaaaaaaaaaaa", outgoing = true))))
        assertEquals(3, ChatMessageListUpdates.appendPushed(listOf(msg(s1)), listOf(msg(s2), msg(s2 + "x"))).size)
    }

    @Test
    fun serverPageWinsButKeepsUnsentOptimisticRowsInPlace() {
        val local = listOf(
            msg(s1),
            msg("android_1", "sending", tempId = "t1", outgoing = true, pending = true),
            msg("android_2", "queued", tempId = "t2", outgoing = true, pending = true),
            msg("bbbbbbbbbbbbbbbb", "gone on server"),
        )
        val server = listOf(msg(s1), msg(s2, "sending", tempId = "t1", outgoing = true))
        val merged = ChatMessageListUpdates.mergeServerPage(local, server)
        // t1 is matched to the server row; t2 is still unsent and stays at the end; the row the
        // server no longer lists is dropped.
        assertEquals(listOf(s1, s2, "android_2"), merged.map { it.messageHash })
        assertFalse(merged[1].isPending)
        assertSame(local[0], merged[0])
        assertEquals(2, ChatMessageListUpdates.serverMessageCount(merged))
        // A page that acks only the later of two sends keeps the earlier one before it.
        val later = listOf(msg(s1), msg(s2, "queued", tempId = "t2", outgoing = true))
        assertEquals(listOf(s1, "android_1", s2), ChatMessageListUpdates.mergeServerPage(local.dropLast(1), later).map { it.messageHash })
    }

    @Test
    fun deleteBurnAndEditTouchOnlyTheirMessage() {
        val list = listOf(msg(s1, "one"), msg("android_1", tempId = "t1", outgoing = true, pending = true), msg(s2, "two"))
        assertEquals(listOf("android_1", s2), ChatMessageListUpdates.applyDeleted(list, s1).map { it.messageHash })
        assertEquals(listOf(s1, s2), ChatMessageListUpdates.applyDeleted(list, "t1").map { it.messageHash })
        assertSame(list, ChatMessageListUpdates.applyDeleted(list, "nope"))

        val burned = ChatMessageListUpdates.applyBurned(list, s2)
        assertTrue(burned[2].isBurned)
        assertEquals("", burned[2].text)
        assertEquals(ChatMessageContent(), burned[2].content)
        assertSame(list[0], burned[0])

        val edited = ChatMessageListUpdates.applyEdited(list, s1, "one, edited", null)
        // The new body goes through the message parser; the other rows stay the same objects.
        assertEquals(ChatMessageParser.parse("one, edited", null), edited[0].content)
        assertEquals(s1, edited[0].messageHash)
        assertSame(list[2], edited[2])
        assertSame(list, ChatMessageListUpdates.applyEdited(list, "nope", "x", null))
    }
}
