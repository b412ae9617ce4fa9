/*
 * Names four categories of shared chat content: media, voice, music and files.
 */
package ru.bridelio.flowchat.data

enum class ChatSharedMediaCategory { MEDIA, VOICE, MUSIC, FILES }
