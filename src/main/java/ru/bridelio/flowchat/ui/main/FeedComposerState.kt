/*
 * Immutable snapshot of the post composer: visibility, edited post hash, initial text, publishing.
 */
package ru.bridelio.flowchat.ui.main

data class FeedComposerState(
    val visible: Boolean = false,
    val editingPostHash: String? = null,
    val initialText: String = "",
    val publishing: Boolean = false
)
