/*
 * After an eight-second wait, drops the pending ACK for the message id, marks that message failed
 * unless it was already delivered, and emits a failure event.
 */
package ru.bridelio.flowchat.transport.ble

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun NearbyBleEngine.awaitAckTimeout(mid: String) {
    delay(8000L)
    pendingAcks.remove(mid)
    _state.update { s ->
        s.copy(
            messages = s.messages.map { msg ->
                if (msg.messageId == mid && !msg.delivered) msg.copy(failed = true) else msg
            }
        )
    }
    emitEvent("Nearby delivery failed")
    Log.w("FlowChatNearby", "ACK timeout id=${mid.take(8)}")
}
