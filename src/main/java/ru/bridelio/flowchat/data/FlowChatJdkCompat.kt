package ru.bridelio.flowchat.data

import android.util.Base64

/**
 * Base64 without java.util.Base64, which API levels below 26 lack. Output has no line breaks.
 */
object FlowChatJdkCompat {
    fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** Accepts padded or unpadded input; a malformed string throws IllegalArgumentException. */
    fun decodeBase64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

    fun encodeBase64UrlNoPad(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
