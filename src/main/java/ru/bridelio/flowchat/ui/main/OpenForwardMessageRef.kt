/*
 * Returns openForwardMessage bound to this view model, taking one ChatMessageUi.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatMessageUi

internal fun ChatsViewModel.openForwardMessageRef(): (ChatMessageUi) -> Unit = ::openForwardMessage
