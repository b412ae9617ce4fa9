/*
 * Shows the empty chat-list state and wires its retry action to a refresh. It derives the loading
 * flag from the connection state and the refreshing flag.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.bridelio.flowchat.data.WsConnectionState

private class ChatsEmptyStateContent(
    private val viewModel: ChatsViewModel,
    private val state: State<ChatsUiState>,
) {
    @Composable
    fun Content() {
        val tabState = state.value
        // Because && binds tighter than ||, loading is true while refreshing or in any connection
        // state other than Connected or Error.
        val isLoading = tabState.connection == WsConnectionState.Connecting ||
            tabState.refreshing ||
            tabState.connection != WsConnectionState.Connected &&
            tabState.connection != WsConnectionState.Error
        ChatsEmptyState(
            isLoading = isLoading,
            error = tabState.error,
            onRetry = remember(viewModel) { RefreshRef(viewModel) },
        )
    }
}
