/*
 * Adapts a String callback that passes each URL to ChatsViewModel.importTelegramStickerPack.
 */
package ru.bridelio.flowchat.ui.main

internal class ImportTelegramStickerPackAction(private val chatsVm: ChatsViewModel) : Function1<String, Unit> {
    override fun invoke(url: String) {
        chatsVm.importTelegramStickerPack(url)
    }
}
