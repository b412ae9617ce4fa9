/*
 * Sends a message text to a nearby peer over BLE through the given controller and logs shortened
 * identifiers first.
 */
package ru.bridelio.flowchat.ui.main

import android.util.Log
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

/** Обратная BLE-пересылка моста; ошибки отправки игнорируются. */
internal suspend fun ChatsViewModel.forwardToNearbyPeer(
    mid: String,
    peer: String,
    nearby: BleExperimentalController,
    body: String,
    chat: ChatListItemUi?,
) {
    // Only the first 8 characters of the message id and peer hash are logged.
    Log.d("ChatsViewModel", "[Gateway] reverse BLE messageId=${mid.take(8)} peer=${peer.take(8)}")
    // Any send failure is discarded. The chat name fills both peer name fields, and it is empty
    // when chat is null.
    runCatching {
        nearby.sendFlowChatDmText(
            peerUserHash = peer,
            text = body,
            messageId = mid,
            peerUsername = chat?.name.orEmpty(),
            peerDisplayName = chat?.name.orEmpty(),
        )
    }
}
