/*
 * Holds one discover result: a list of channels ready for display, plus whether follows are
 * available.
 */
package ru.bridelio.flowchat.data

data class DiscoverPage(
    val channels: List<DiscoverChannelUi>,
    val followsAvailable: Boolean,
)
