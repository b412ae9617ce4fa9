/*
 * Returns setSelfDestructOnce bound to this view model; its single Int argument may be null.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.setSelfDestructOnceRef(): (Int?) -> Unit = ::setSelfDestructOnce
