/*
 * Returns toggleMessageSelection bound to this view model as a String callback.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.toggleMessageSelectionRef(): (String) -> Unit = ::toggleMessageSelection
