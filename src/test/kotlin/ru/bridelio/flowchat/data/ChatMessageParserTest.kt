/*
 * Parses lines built by the app's own writers, plus plain strings, with ChatMessageParser. It
 * checks which field of ChatMessageContent each kind fills: text, files, voice, call logs,
 * group-call logs, location, sticker URL and photos. Each case calls parse with null as the second
 * argument and reads one field back. The two tests share no state.
 */
package ru.bridelio.flowchat.data

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Messages read back as the app's own writers wrote them (ChatFileCrypto, ChatLocationCodec,
 * ChatCallManager's call log); patterns and prefixes this source holds blank take no part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatMessageParserTest {

    @Test
    fun eachKindOfLineParsesAsItsWriterWroteIt() {
        // Text with no known prefix yields content holding only that text. previewLabel and
        // hideWirePreview both return it unchanged.
        val text = ChatMessageParser.parse("Привет, мир", null)
        assertEquals(ChatMessageContent(text = "Привет, мир"), text)
        assertEquals("Привет, мир", ChatMessageParser.previewLabel(text, "Привет, мир"))
        assertEquals("Привет, мир", ChatMessageParser.hideWirePreview("Привет, мир"))

        // The file line is built from metadata with gzip on and sits above a caption. Only the
        // caption after the newline stays as text. The line itself becomes one file entry carrying
        // the name, the gzip flag and the iv.
        val fileLine = ChatFileCrypto.buildFcFileLine(
            ChatFileCrypto.fileMetaJson("chat_file.php?id=1", "notes.txt", "text/plain", 20, "a2V5", "aXY=", gzip = true),
        )
        val file = ChatMessageParser.parse("$fileLine\nthe minutes", null)
        assertEquals("the minutes", file.text)
        assertEquals(listOf("notes.txt" to true), file.files.map { it.name to it.gzip })
        assertEquals("aXY=", file.files.single().iv)

        // The voice line's 4500 ms duration and its iv come back on the voice attachment.
        val voice = ChatMessageParser.parse(ChatFileCrypto.buildFcVoiceLine("chat_file.php?id=2", "audio/ogg", "aXY=", "a2V5", 4500), null).voice!!
        assertEquals(4500 to "aXY=", voice.durationMs to voice.iv)

        // A version-1 call log maps mode video to isVideo and keeps status and seconds. The
        // version-2 line on the next assert yields no call log. An empty group-call object
        // defaults to the start action.
        assertEquals(ChatCallLog(isVideo = true, status = "completed", durationSec = 90),
            ChatMessageParser.parse("""fccall:{"v":1,"m":"video","s":"completed","sec":90}""", null).callLog)
        assertNull(ChatMessageParser.parse("""fccall:{"v":2,"m":"audio","s":"missed"}""", null).callLog)
        assertEquals("start", ChatMessageParser.parse("fcgcall:{}", null).groupCallLog?.action)

        // Coordinates built by ChatLocationCodec parse back to the same pair.
        assertEquals(ChatLocationAttachment(55.75, 37.61), ChatMessageParser.parse(ChatLocationCodec.buildLine(55.75, 37.61), null).location)
        // The sticker path is URL-encoded into a chat_sticker.php query, so cats/1.webp ends as
        // p=cats%2F1.webp.
        assertTrue(ChatMessageParser.parse("[sticker:cats/1.webp]", null).stickerUrl!!.endsWith("/chat_sticker.php?p=cats%2F1.webp"))
    }

    @Test
    fun urlsStayTextUnlessTheyPointAtChatPhotos() {
        // The image-extension pattern is blank here, so a picture's URL is text like any other.
        val plain = ChatMessageParser.parse("see https://x.example/cat.png now", null)
        assertEquals("see https://x.example/cat.png now" to emptyList<String>(), plain.text to plain.photos)

        // A chat_photo.php URL is lifted out of the text into photos, and the remaining text is
        // "look" without the separating space.
        val photo = ChatMessageParser.parse("look https://x.example/chat_photo.php?id=7", null)
        assertEquals("look" to listOf("https://x.example/chat_photo.php?id=7"), photo.text to photo.photos)
    }
}
