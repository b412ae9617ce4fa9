/*
 * Checks FeedDveTransport's three unwrappers: feed reply bodies, binary media payloads and sealed
 * post bodies. Inputs are built with b64. Each case either returns the decoded value or must throw
 * ApiException with code dve_decode, which rejects asserts.
 */
package ru.bridelio.flowchat.data

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every feed reply, DVE media payload and sealed post body is unwrapped by FeedDveTransport. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedDveTransportTest {
    private fun b64(bytes: ByteArray) = FlowChatJdkCompat.encodeBase64(bytes)

    /**
     * Passes only when call throws ApiException with code dve_decode. A normal return hits fail,
     * and any other exception propagates out of the test.
     */
    private fun rejects(call: () -> Unit) {
        try {
            call()
            fail("expected dve_decode")
        } catch (e: ApiException) {
            assertEquals("dve_decode", e.code)
        }
    }

    @Test
    fun feedBodiesArePlainJsonOrAnEnvelopeOfJson() {
        assertEquals("""{"posts":[]}""", FeedDveTransport.decodeFeedResponseBody("""{"posts":[]}"""))
        // The envelope's data is base64 of JSON padded with spaces, and the result is expected
        // trimmed. Base64 of non-JSON text and a bare HTML body are both rejected.
        val wrapped = """{"type":"dve","data":"${b64(""" {"ok":true} """.toByteArray())}"}"""
        assertEquals("""{"ok":true}""", FeedDveTransport.decodeFeedResponseBody(wrapped))
        rejects { FeedDveTransport.decodeFeedResponseBody("""{"type":"dve","data":"${b64("hello".toByteArray())}"}""") }
        rejects { FeedDveTransport.decodeFeedResponseBody("<html>") }
    }

    @Test
    fun mediaPayloadsGiveBytesWithTheEnvelopeMimeOrTheSniffedOne() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2)
        // Bare base64 with no envelope returns the bytes and a MIME type sniffed from their first
        // bytes, here image/png. An envelope's mime field wins over sniffing and is cut at the
        // semicolon, so "image/webp; q=1" gives image/webp.
        val (bare, bareMime) = FeedDveTransport.decodeBinaryMediaPayload(b64(png))
        assertArrayEquals(png, bare)
        assertEquals("image/png", bareMime)
        val (_, mime) = FeedDveTransport.decodeBinaryMediaPayload("""{"type":"dve","mime":"image/webp; q=1","data":"${b64(png)}"}""")
        assertEquals("image/webp", mime)
        // An empty payload and text that is not base64 are both rejected.
        rejects { FeedDveTransport.decodeBinaryMediaPayload("") }
        rejects { FeedDveTransport.decodeBinaryMediaPayload("not base64 !!") }
    }

    @Test
    fun sealedPostBodiesAreBase64Text() {
        // The decoded text loses its leading space and trailing newline. An empty payload is
        // rejected rather than giving an empty body.
        assertEquals("Привет", FeedDveTransport.unsealPostBody(b64(" Привет\n".toByteArray())))
        rejects { FeedDveTransport.unsealPostBody("") }
    }
}
