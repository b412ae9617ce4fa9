/*
 * Drives a screen that approves a QR-code login for another device, using the current saved
 * session. On creation it asks the security repository whether two-factor is enabled and picks a
 * password step or a plain confirm step. If that lookup fails, it falls back to confirming without
 * a password. confirm() sends the token, session and optional password to the QR repository. It
 * then moves the single observed state to success, back to the password step when the server
 * answers password_required, or to an error.
 */
package ru.bridelio.flowchat.ui.qrlogin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.QrLoginRepository
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SecurityRepository

class QrLoginViewModel(
    private val qrRepository: QrLoginRepository,
    private val securityRepository: SecurityRepository,
    private val session: SavedSession,
    initialToken: String
) : ViewModel() {
    private val _state = MutableStateFlow(
        QrLoginUiState(token = initialToken)
    )
    val state: StateFlow<QrLoginUiState> = _state.asStateFlow()

    init {
        load2faRequirement()
    }

    private fun load2faRequirement() {
        viewModelScope.launch {
            // Setting checking2fa first makes confirm() ignore taps until the lookup settles.
            _state.update { it.copy(checking2fa = true, errorMessage = null) }
            runCatching { securityRepository.loadSettings() }
                .onSuccess { settings ->
                    _state.update {
                        it.copy(
                            step = if (settings.is2faEnabled) QrLoginStep.Password else QrLoginStep.Confirm,
                            requiresPassword = settings.is2faEnabled,
                            checking2fa = false
                        )
                    }
                }
                .onFailure {
                    // The failure is not shown to the user; if the server still needs a password,
                    // confirm() catches password_required and switches to the password step.
                    _state.update { it.copy(step = QrLoginStep.Confirm, requiresPassword = false, checking2fa = false) }
                }
        }
    }

    fun onPasswordChange(value: String) {
        // Clearing errorMessage on each keystroke hides the "enter password" hint as soon as the
        // user types.
        _state.update { it.copy(password = value, errorMessage = null) }
    }

    fun togglePasswordVisible() {
        _state.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun confirm() {
        // This snapshot is taken before launching, so the request uses the token and password as
        // they were at tap time.
        val current = _state.value
        if (current.loading || current.checking2fa) return
        // isBlank rejects whitespace-only input such as "  " locally, without a network call.
        if (current.requiresPassword && current.password.isBlank()) {
            _state.update { it.copy(errorMessage = "Введите пароль") }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            runCatching {
                qrRepository.confirm(
                    token = current.token,
                    session = session,
                    password = if (current.requiresPassword) current.password else null
                )
            }.onSuccess {
                _state.update { it.copy(step = QrLoginStep.Success, loading = false, successMessage = "Компьютер авторизован") }
            }.onFailure { error ->
                val apiError = error as? ApiException
                // A non-ApiException makes apiError null, so the safe call yields null and the
                // else branch runs.
                if (apiError?.code == "password_required") {
                    _state.update {
                        it.copy(step = QrLoginStep.Password, requiresPassword = true, loading = false, errorMessage = apiError.message)
                    }
                } else {
                    // Message precedence: the API message, then the throwable's message, then
                    // generic text.
                    _state.update { it.copy(loading = false, errorMessage = apiError?.message ?: error.message ?: "Ошибка") }
                }
            }
        }
    }

    class Factory(
        private val qrRepository: QrLoginRepository,
        private val securityRepository: SecurityRepository,
        private val session: SavedSession,
        private val token: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always returns a QrLoginViewModel, whatever modelClass is requested; the cast is
            // unchecked.
            return QrLoginViewModel(qrRepository, securityRepository, session, token) as T
        }
    }
}
