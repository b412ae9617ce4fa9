/*
 * Returns toggleMessageReaction bound to this view model, taking a ChatMessageUi and a String.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatMessageUi

internal fun ChatsViewModel.toggleMessageReactionRef(): (ChatMessageUi, String) -> Unit = ::toggleMessageReaction
