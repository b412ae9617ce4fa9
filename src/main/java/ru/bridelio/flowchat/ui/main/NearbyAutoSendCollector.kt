/*
 * Each emission only triggers a check, and its string value is ignored. When the nearby controller
 * is Ready with a connected peer, the collector ensures a draft chat for that peer and dismisses
 * the invite. If that peer's direct chat is open, it then sends up to three pending text drafts
 * over the nearby link.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.transport.ble.NearbyConnectionPhase

/** Авто-отправка черновых исходящих, когда «рядом» перешёл в фазу Ready. */
internal class NearbyAutoSendCollector(
    private val nearby: BleExperimentalController,
    private val viewModel: ChatsViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val st = nearby.uiState.value
        if (st.phase != NearbyConnectionPhase.Ready) return
        // A null or blank peer hash, after trimming, stops here.
        val peer = st.connectedPeerUserHash?.trim().orEmpty()
        if (peer.isEmpty()) return
        viewModel.ensureNearbyDraftChat(peer)
        nearby.dismissInvite()
        val open = viewModel._state.value.openChat ?: return
        // Group chats, self chats and chats with another contact are skipped; hashes are compared
        // ignoring case.
        if (open.isGroup || open.isSelfChat || !open.contactHash.equals(peer, ignoreCase = true)) return
        // Only outgoing text messages qualify: pending, not failed, with no photos, and with
        // transport "pending", "ble_direct" or blank.
        val drafts =
            viewModel._state.value.messages
                .filter { m ->
                    m.isOutgoing &&
                        m.isPending &&
                        !m.sendFailed &&
                        m.content.photos.isEmpty() &&
                        (
                            m.transport == "pending" ||
                                m.transport == "ble_direct" ||
                                m.transport.isBlank()
                        )
                }
                .take(3)
        drafts.forEach { m ->
            val text = m.content.text.ifBlank { m.text }
            if (text.isBlank()) return@forEach
            val tid = m.clientTempId ?: m.messageHash
            // Send errors are swallowed, so one failed draft does not stop the rest.
            runCatching {
                nearby.sendFlowChatDmText(peer, text, tid, open.name, open.name)
            }
        }
    }
}
