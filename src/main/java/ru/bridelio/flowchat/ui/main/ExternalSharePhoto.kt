/*
 * Pairs a photo URL with its message hash; equality compares both.
 */
package ru.bridelio.flowchat.ui.main

internal data class ExternalSharePhoto(
    val url: String,
    val messageHash: String
)
