/*
 * Hands out this view model's applyMentionSuggestion, bound to it, as a String callback.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.applyMentionSuggestionRef(): (String) -> Unit = ::applyMentionSuggestion
