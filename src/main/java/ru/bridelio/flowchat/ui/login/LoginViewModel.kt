/*
 * Drives a staged sign-in screen. The user enters an email, then a six-digit one-time code, and
 * the server's reply decides whether a password or profile step follows. Yandex OAuth is offered
 * as another way in. All screen data lives in one immutable LoginUiState held by a
 * MutableStateFlow. Each network action sets loading, calls a repository inside viewModelScope,
 * and on success either advances step or sets loggedIn; on failure it writes error. For Yandex,
 * startYandexLogin publishes a URL that the UI must open and then clear with
 * consumeYandexAuthorizeUrl, and the coordinator's callback later finishes the login through the
 * registered listener.
 */
package ru.bridelio.flowchat.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.AuthRepository
import ru.bridelio.flowchat.data.GateResponse
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.YandexOAuthConfigResponse
import ru.bridelio.flowchat.data.YandexOAuthCoordinator
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.data.YandexOAuthResultResponse

/**
 * Repositories come in through the constructor, so instances must be built with Factory rather
 * than the default provider.
 */
class LoginViewModel(
    private val auth: AuthRepository,
    private val yandexOAuth: YandexOAuthRepository,
) : ViewModel() {
    /**
     * Every change goes through update, so coroutines that finish at the same time each apply an
     * atomic copy of the latest state.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Stays null if loadConfig fails, and startYandexLogin then reports that Yandex sign-in is
     * unavailable.
     */
    private var yandexConfig: YandexOAuthConfigResponse? = null

    /**
     * Kept in a field so the same lambda instance can be removed in onCleared. Results in any mode
     * other than LOGIN are ignored.
     */
    private val yandexListener = { result: YandexOAuthCoordinator.OAuthResult ->
        if (result.mode == YandexOAuthCoordinator.Mode.LOGIN) {
            completeYandexLogin(result.code, result.redirectUri)
        }
    }

    init {
        // The listener is registered before the config finishes loading. A result that arrives
        // early can therefore rely only on its own redirect URI.
        YandexOAuthCoordinator.addListener(yandexListener)
        viewModelScope.launch {
            // A failure is swallowed, and yandexEnabled keeps its default from LoginUiState.
            runCatching { yandexOAuth.loadConfig() }.onSuccess { config ->
                yandexConfig = config
                _state.update {
                    // This is the same test startYandexLogin repeats, so the button state and the
                    // action agree.
                    it.copy(yandexEnabled = config.enabled && config.clientId.isNotBlank())
                }
            }
        }
    }

    override fun onCleared() {
        YandexOAuthCoordinator.removeListener(yandexListener)
        super.onCleared()
    }

    /**
     * Clearing error on each edit removes a stale message as soon as the user types.
     */
    fun onEmailChange(v: String) = _state.update { it.copy(email = v, error = null) }

    fun onPasswordChange(v: String) = _state.update { it.copy(password = v, error = null) }
    /**
     * Unlike the other handlers, this one leaves error untouched.
     */
    fun togglePasswordVisible() = _state.update { it.copy(passwordVisible = !it.passwordVisible) }

    fun onFirstNameChange(v: String) = _state.update { it.copy(firstName = v, error = null) }
    fun onLastNameChange(v: String) = _state.update { it.copy(lastName = v, error = null) }
    fun onAgreeChange(v: Boolean) = _state.update { it.copy(agreeTerms = v, error = null) }

    fun setOtpDigits(cells: List<String>) = _state.update { it.copy(otpDigits = cells, error = null) }

    fun onOtpComplete(code: String) {
        // Submits automatically only at exactly six characters: "12345" does nothing, while
        // "123456" calls verifyCode.
        if (code.length == 6) verifyCode(code)
    }

    fun sendCode() {
        val email = _state.value.email.trim()
        // Only the presence of '@' is checked before any network call: "a@" passes and "ab" is
        // rejected.
        if (!email.contains('@')) {
            _state.update { it.copy(error = "Введите корректный email") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, info = null) }
            runCatching { auth.sendCode(email) }
                .onSuccess { resp ->
                    _state.update {
                        // Moves to the Code step with six empty cells. If the server omits a
                        // masked address, the trimmed email is shown instead.
                        it.copy(
                            loading = false,
                            step = LoginStep.Code,
                            maskedEmail = resp.maskedEmail ?: email,
                            otpDigits = List(6) { "" },
                            info = resp.message ?: "Код отправлен на почту.",
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message()) } }
        }
    }

    fun resendCode() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { auth.resendCode() }
                .onSuccess { resp ->
                    _state.update {
                        // The step is unchanged here; only info and the emptied cells change.
                        it.copy(loading = false, info = resp.message ?: "Новый код отправлен.", otpDigits = List(6) { "" })
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message()) } }
        }
    }

    fun verifyCode(code: String) {
        if (code.length != 6) {
            _state.update { it.copy(error = "Введите шестизначный код") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // The server's next value picks the following step. For any unknown value, loading is
            // cleared and the step stays where it is.
            runCatching { auth.verifyCode(code) }
                .onSuccess { resp ->
                    when (resp.next) {
                        "password" -> _state.update { it.copy(loading = false, step = LoginStep.Password, info = null) }
                        "profile" -> _state.update { it.copy(loading = false, step = LoginStep.Profile, info = null) }
                        "done" -> _state.update { it.copy(loading = false, info = null, loggedIn = resp.savedAccount()) }
                        else -> _state.update { it.copy(loading = false) }
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Only an ApiException with code wrong_code empties the cells so the user
                        // retypes. Other failures keep the digits so the same code can be retried.
                        it.copy(
                            loading = false,
                            error = e.message(),
                            otpDigits = if (e is ApiException && e.code == "wrong_code") List(6) { "" } else it.otpDigits,
                        )
                    }
                }
        }
    }

    fun submitPassword() {
        // The password is not trimmed, so spaces count. Only an empty string is rejected locally.
        val password = _state.value.password
        if (password.isEmpty()) {
            _state.update { it.copy(error = "Введите пароль") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { auth.submitPassword(password) }
                .onSuccess { resp ->
                    _state.update { it.copy(loading = false, loggedIn = resp.savedAccount()) }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message()) } }
        }
    }

    fun submitProfile() {
        // The snapshot is taken before launching, so names edited after the tap are not sent.
        // Names are not checked and may be blank.
        val s = _state.value
        if (!s.agreeTerms) {
            _state.update { it.copy(error = "Нужно принять условия и политику") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { auth.submitProfile(s.firstName, s.lastName) }
                .onSuccess { resp ->
                    _state.update { it.copy(loading = false, loggedIn = resp.savedAccount()) }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message()) } }
        }
    }

    fun restart() {
        // Clears the repository's session and any pending Yandex state. The new state keeps only
        // yandexEnabled, because the config is not reloaded.
        auth.resetSession()
        YandexOAuthCoordinator.clearPending()
        _state.value = LoginUiState(yandexEnabled = _state.value.yandexEnabled)
    }

    fun startYandexLogin() {
        val config = yandexConfig
        if (config == null || !config.enabled || config.clientId.isBlank()) {
            _state.update { it.copy(error = "Вход через Яндекс недоступен") }
            return
        }
        val url = YandexOAuthCoordinator.buildAuthorizeUrl(config, YandexOAuthCoordinator.Mode.LOGIN)
        // The URL is a one-shot value held in state. The UI must call consumeYandexAuthorizeUrl
        // after opening it, or a later collection would open it again.
        _state.update { it.copy(pendingYandexAuthorizeUrl = url, error = null) }
    }

    fun consumeYandexAuthorizeUrl() {
        _state.update { it.copy(pendingYandexAuthorizeUrl = null) }
    }

    private fun completeYandexLogin(code: String, redirectUri: String) {
        // Falls back to the configured redirect URI when the result carries none
        val resolvedRedirect = redirectUri.ifBlank { yandexConfig?.redirectUri.orEmpty() }
        // When neither the result nor the config supplies a redirect URI, an error is shown
        // without contacting the server.
        if (resolvedRedirect.isBlank()) {
            _state.update { it.copy(error = "Ошибка входа через Яндекс") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { yandexOAuth.loginWithCode(code, resolvedRedirect) }
                .onSuccess { resp -> _state.update { it.copy(loading = false, loggedIn = resp.savedAccount()) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message()) } }
        }
    }

    /** Отправить текущие ячейки OTP. */
    fun submitOtpForm() {
        // Empty cells vanish in the join: ["1","2","","4","5","6"] becomes "12456", so verifyCode
        // shows the six-digit error.
        verifyCode(_state.value.otpDigits.joinToString(""))
    }

    /** The account a finished sign-in saved, as SessionStore.save stores it; null before that. */
    private fun GateResponse.savedAccount(): SavedSession? {
        // A missing user or missing cookies yields null, so loggedIn stays unset.
        val user = user ?: return null
        val cookies = cookies ?: return null
        // The arguments are positional and must match SavedSession's constructor order.
        return SavedSession(user.userId, user.userHash, user.userName, user.username, user.email, cookies.fcSession, cookies.secureSession)
    }

    /**
     * Wrapping the result in a GateResponse reuses the same null checks and field mapping.
     */
    private fun YandexOAuthResultResponse.savedAccount(): SavedSession? =
        GateResponse(user = user, cookies = cookies).savedAccount()

    /**
     * An ApiException's message is used as is. Any other throwable falls back to a generic text
     * when its message is null.
     */
    private fun Throwable.message(): String = when (this) {
        is ApiException -> message
        else -> message ?: "Произошла ошибка"
    }

    class Factory(
        private val auth: AuthRepository,
        private val yandexOAuth: YandexOAuthRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: a LoginViewModel is returned whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LoginViewModel(auth, yandexOAuth) as T
    }
}
