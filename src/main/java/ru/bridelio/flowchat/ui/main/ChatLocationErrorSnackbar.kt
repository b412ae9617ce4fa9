/*
 * Shows the chat-location error text in a snackbar, suspending until the snackbar is dismissed or
 * times out.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import ru.bridelio.flowchat.R

suspend fun showChatLocationError(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.chats_location_error))
}
