/*
 * Holds the sessions screen state in one StateFlow and changes it only through copy updates. The
 * list loads once at construction, again on every event from the shared refresh hub, and after
 * each successful revoke that leaves the current session alive. Revoking one session or all others
 * sets a busy flag for that action and reports the result as a snackbar message, except that
 * ending the current session raises logoutRequired instead. clearSnackbar and
 * consumeLogoutRequired reset those one-off signals once the UI has handled them.
 */
package ru.bridelio.flowchat.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.SessionsRefreshHub
import ru.bridelio.flowchat.data.SessionsRepository

class SessionsViewModel(
    private val repository: SessionsRepository,
) : ViewModel() {

    /**
     * update does an atomic read-modify-write, so coroutines changing different fields do not
     * overwrite each other's changes.
     */
    private val _state = MutableStateFlow(SessionsUiState())
    val state: StateFlow<SessionsUiState> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // refresh only launches a new coroutine and returns, so each event starts its own
            // load; overlapping loads can finish in any order, and the last one to finish sets the
            // list.
            SessionsRefreshHub.events.collectLatest {
                refresh()
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Old sessions are kept while loading, so the list stays visible during a reload.
            _state.update { it.copy(loading = true, error = null) }
            runCatching { repository.loadSessions() }
                .onSuccess { sessions ->
                    _state.update { it.copy(loading = false, sessions = sessions, error = null) }
                }
                .onFailure { error ->
                    _state.update {
                        // A failed load keeps the previous sessions and shows the message of any
                        // exception, with a fixed fallback text when the message is null.
                        it.copy(
                            loading = false,
                            error = error.message ?: "Ошибка",
                        )
                    }
                }
        }
    }

    fun revoke(sessionId: Int) {
        viewModelScope.launch {
            _state.update { it.copy(revokingId = sessionId) }
            runCatching { repository.revokeSession(sessionId) }
                .onSuccess { response ->
                    if (response.wasCurrent == true) {
                        _state.update { it.copy(revokingId = null, logoutRequired = true) }
                    } else {
                        _state.update {
                            it.copy(
                                revokingId = null,
                                snackbar = "Сессия завершена",
                            )
                        }
                        // The list is reloaded only here; after the current session ends, logout
                        // is requested instead.
                        refresh()
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Revoke failures go to the snackbar rather than error, so the
                        // loaded list stays on screen.
                        it.copy(
                            revokingId = null,
                            snackbar = (error as? ApiException)?.message
                                ?: "Не удалось завершить сессию",
                        )
                    }
                }
        }
    }

    fun revokeOthers() {
        viewModelScope.launch {
            _state.update { it.copy(revokingOthers = true) }
            runCatching { repository.revokeOtherSessions() }
                .onSuccess {
                    _state.update {
                        it.copy(
                            revokingOthers = false,
                            snackbar = "Другие сессии завершены",
                        )
                    }
                    refresh()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            revokingOthers = false,
                            snackbar = (error as? ApiException)?.message ?: "Ошибка",
                        )
                    }
                }
        }
    }

    fun clearSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }

    fun consumeLogoutRequired() {
        _state.update { it.copy(logoutRequired = false) }
    }

    class Factory(private val repository: SessionsRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and a SessionsViewModel is always returned, so this factory
            // suits only that type.
            return SessionsViewModel(repository) as T
        }
    }
}
