package ru.bridelio.flowchat.data

/** Типы зон воспроизведения (чат ≠ лента). */
enum class PlaybackMediaKind {
    /** Лента */
    FEED,

    /** Чат: голосовые */
    CHAT_VOICE,

    /** Чат: аудио */
    CHAT_AUDIO,
}
