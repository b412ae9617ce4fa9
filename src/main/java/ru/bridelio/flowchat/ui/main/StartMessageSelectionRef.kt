/*
 * Returns startMessageSelection bound to this view model as a String callback.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.startMessageSelectionRef(): (String) -> Unit = ::startMessageSelection
