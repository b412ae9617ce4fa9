/*
 * Returns setForwardShowAttribution bound to this view model as a Boolean callback.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.setForwardShowAttributionRef(): (Boolean) -> Unit = ::setForwardShowAttribution
