/*
 * Returns setSelfDestructMode bound to this view model; its Int argument may be null.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.setSelfDestructModeRef(): (Boolean, Int?) -> Unit = ::setSelfDestructMode
