/*
 * Horizontal alignment values that ChatMarkdownBlock.Table holds in its aligns list.
 */
package ru.bridelio.flowchat.data

enum class ChatMarkdownTableAlign {
    LEFT, CENTER, RIGHT
}
