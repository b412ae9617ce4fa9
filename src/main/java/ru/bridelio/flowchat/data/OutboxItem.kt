package ru.bridelio.flowchat.data

/** Одно сообщение в очереди отправки. */
data class OutboxItem(
    /** Идентификатор записи. */
    val id: String,
    /** Идентификатор чата. */
    val chatHash: String,
    /** Хэш получателя — куда отправить. */
    val peerUserHash: String,
    /** Текст сообщения. */
    val text: String,
    /** Фото, прикреплённые к сообщению. */
    val photoUrls: List<String>,
    /** id сообщения, на которое отвечаем (или null). */
    val replyTo: String?,
    /** Временный id; по нему очередь заменяет и удаляет записи. */
    val tempId: String,
    /** Однократный просмотр. */
    val viewOnce: Boolean,
    /** Таймер самоуничтожения (секунды) или null. */
    val ttlSeconds: Int?,
    /** Когда поставили в очередь. */
    val createdAtMs: Long,
    /** Сколько раз пытались отправить без успеха. */
    val attempts: Int = 0,
    /** Требуется ли E2E-отправка. */
    val requireE2e: Boolean = false,
    /** Время последней попытки. */
    val lastAttemptAtMs: Long = 0L
)
