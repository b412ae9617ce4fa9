/*
 * Adapts a FeedViewModel to a no-argument function calling toggleSearchOverlay.
 */
package ru.bridelio.flowchat.ui.main

internal class ToggleSearchOverlayReference(private val receiver: FeedViewModel) : () -> Unit {

    override fun invoke() {
        receiver.toggleSearchOverlay()
    }
}
