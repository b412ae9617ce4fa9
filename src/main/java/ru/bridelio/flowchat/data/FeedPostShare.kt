package ru.bridelio.flowchat.data

/**
 * Формат «отправить пост в чат»: ссылка для открытия и токен для текста сообщения.
 */
object FeedPostShare {
    fun url(postHash: String): String = "https://post.messenger.example?post=$postHash"

    /**
     * Trimming and lowercasing make padded or mixed-case hashes yield one token.
     */
    fun shareToken(postHash: String): String = "[feed_post:${postHash.trim().lowercase()}]"
}
