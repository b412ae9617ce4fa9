package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.DveExchangeClient

/** Разослать свою историю через DVE. */
internal suspend fun ChatsViewModel.fanoutOwnHistoryNow() {
    // A new client is built on each call from the current session's user hash.
    DveExchangeClient(httpClient, session.userHash).shareHistoryNow()
}
