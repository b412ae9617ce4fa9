/*
 * Immutable value pairing a rewind flag with an integer token.
 */
package ru.bridelio.flowchat.ui.main

internal data class VideoSeekHint(
    val rewind: Boolean,
    val token: Int,
)
