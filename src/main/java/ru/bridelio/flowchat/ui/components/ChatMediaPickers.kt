/*
 * Bundles three no-argument callbacks into one value compared structurally.
 */
package ru.bridelio.flowchat.ui.components

data class ChatMediaPickers(
    val pickAttach: () -> Unit,
    val pickMedia: () -> Unit,
    val pickFiles: () -> Unit,
)
