/*
 * Routes each socket JSON event by its type field to the matching view model handler. Edit,
 * delete, burn, delete-for-me and reaction updates all go through queueListMutation, while
 * webrtc_signal and unlisted types do nothing.
 */
package ru.bridelio.flowchat.ui.main

import org.json.JSONObject
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SocketEventCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<JSONObject> {

    override suspend fun emit(value: JSONObject) {
        // webrtc_error copies the event's message text into the state's error, and
        // contacts_updated reloads contacts without reading the payload.
        when (value.optString("type")) {
            "new_message" -> viewModel.onNewMessagePush(value)
            "message_edited",
            "message_deleted",
            "message_burned",
            "message_deleted_for_me",
            "message_reaction_update"
            -> viewModel.queueListMutation(value)
            "message_read" -> viewModel.onMessageReadPush(value)
            "typing" -> viewModel.onTypingPush(value)
            "message_sent" -> viewModel.onMessageSentAck(value)
            "message_action_error" -> viewModel.onMessageActionErrorPush(value)
            "webrtc_signal" -> Unit
            "bot_callback_answered" -> viewModel.onBotCallbackAnswered(value)
            "contacts_updated" -> viewModel.loadContacts()
            "user_status" -> viewModel.onUserStatusPush(value)
            "webrtc_error" -> viewModel._state.update { it.copy(error = value.optString("message")) }
        }
    }
}
