/*
 * Lists the kinds an extracted shared-media entry can have.
 */
package ru.bridelio.flowchat.data

enum class ChatSharedMediaKind {
    PHOTO,
    STICKER,
    VIDEO,
    VOICE,
    MUSIC,
    FILE,
}
