package ru.bridelio.flowchat.data

import android.util.Base64

/** Base64 через android.util.Base64: java.util.Base64 есть только с API 26. */
object FlowChatJdkCompat {
    fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decodeBase64(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

    fun encodeBase64UrlNoPad(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
