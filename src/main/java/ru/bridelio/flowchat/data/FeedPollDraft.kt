package ru.bridelio.flowchat.data

/** Данные опроса для создания поста в ленте. */
data class FeedPollDraft(
    val question: String,
    val options: List<String>,
    /** Несколько вариантов (как «allow_multiple» на сервере). */
    val allowMultiple: Boolean = false,
    /** Режим викторины: правильные ответы задаются индексами [correctOptionIndices]. */
    val quizMode: Boolean = false,
    /** Индексы верных вариантов (0-based), только если [quizMode]. */
    val correctOptionIndices: Set<Int> = emptySet(),
)
