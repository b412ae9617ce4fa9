/*
 * Returns onComposeTextChange, under a different name, bound to this view model as a String
 * callback.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.composeTextChangeRef(): (String) -> Unit = ::onComposeTextChange
