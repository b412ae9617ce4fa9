/*
 * Adapts a ChatsViewModel to a no-argument function calling openFavoritesChat.
 */
package ru.bridelio.flowchat.ui.main

internal class OpenFavoritesChatReference(private val receiver: ChatsViewModel) : () -> Unit {

    override fun invoke() {
        receiver.openFavoritesChat()
    }
}
