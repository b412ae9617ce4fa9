package ru.bridelio.flowchat.ui.components

/** Место сообщения в серии подряд идущих сообщений одного отправителя. */
enum class MessageGroupPosition { Single, First, Middle, Last }
