/*
 * Returns cancelPendingForward bound to this view model as a no-argument callback.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.cancelPendingForwardRef(): () -> Unit = ::cancelPendingForward
