/*
 * Bundles shared text with its photos into one immutable value.
 */
package ru.bridelio.flowchat.ui.main

internal data class ExternalSharePayload(
    val text: String,
    val photos: List<ExternalSharePhoto>
)
