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

    private val _state = MutableStateFlow(SessionsUiState())
    val state: StateFlow<SessionsUiState> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // Every hub event triggers a reload. refresh() starts its own coroutine, so this
            // collector returns at once and is ready for the next event.
            SessionsRefreshHub.events.collectLatest {
                refresh()
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The old error is cleared while loading, but the previous sessions stay visible.
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.loadSessions() }
                .onSuccess { sessions ->
                    _state.update { it.copy(isLoading = false, sessions = sessions, errorMessage = null) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = (error as? ApiException)?.message ?: error.message ?: "Ошибка",
                        )
                    }
                }
        }
    }

    fun revoke(sessionId: Int) {
        viewModelScope.launch {
            _state.update { it.copy(revokingSessionId = sessionId) }
            runCatching { repository.revokeSession(sessionId) }
                .onSuccess { response ->
                    if (response.wasCurrent == true) {
                        // Revoking this device's own session ends the login, so no reload is
                        // attempted; the UI reacts to logoutRequired and then calls
                        // consumeLogoutRequired.
                        _state.update { it.copy(revokingSessionId = null, logoutRequired = true) }
                    } else {
                        _state.update {
                            it.copy(
                                revokingSessionId = null,
                                snackbarMessage = "Сессия завершена",
                            )
                        }
                        // Reload so the revoked session drops out of the list.
                        refresh()
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Revoke failures go to the snackbar rather than errorMessage, so the
                        // loaded list stays on screen.
                        it.copy(
                            revokingSessionId = null,
                            snackbarMessage = (error as? ApiException)?.message
                                ?: "Не удалось завершить сессию",
                        )
                    }
                }
        }
    }

    fun revokeOthers() {
        viewModelScope.launch {
            _state.update { it.copy(isRevokingOthers = true) }
            runCatching { repository.revokeOtherSessions() }
                .onSuccess {
                    _state.update {
                        it.copy(
                            isRevokingOthers = false,
                            snackbarMessage = "Другие сессии завершены",
                        )
                    }
                    refresh()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isRevokingOthers = false,
                            snackbarMessage = (error as? ApiException)?.message ?: "Ошибка",
                        )
                    }
                }
        }
    }

    /**
     * The snackbar is a one-shot message; the UI clears it after showing it so it is not shown
     * again.
     */
    fun clearSnackbar() {
        _state.update { it.copy(snackbarMessage = null) }
    }

    fun consumeLogoutRequired() {
        _state.update { it.copy(logoutRequired = false) }
    }

    class Factory(private val repository: SessionsRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored; this factory only ever builds SessionsViewModel.
            return SessionsViewModel(repository) as T
        }
    }
}
