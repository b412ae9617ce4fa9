/*
 * Drives the security settings screen by keeping one SecurityUiState in a StateFlow that the UI
 * collects. Each user action sets the new value and a saving flag at once, calls
 * SecurityRepository or YandexOAuthRepository in viewModelScope, and then either merges the
 * server's SecuritySettingsResponse through applyResponse or restores the earlier values and shows
 * the error text as a snackbar. Linking a Yandex ID takes two steps. startYandexLink publishes an
 * authorize URL for the UI to open and consume. The authorization code comes back later through a
 * listener registered with YandexOAuthCoordinator from init until onCleared. Settings load as soon
 * as the view model is built and load again after a Yandex link or unlink succeeds.
 */
package ru.bridelio.flowchat.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.FlowChatApplication
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SecuritySettingsResponse
import ru.bridelio.flowchat.data.SecurityUpdateBody
import ru.bridelio.flowchat.data.YandexOAuthConfigResponse
import ru.bridelio.flowchat.data.YandexOAuthCoordinator
import ru.bridelio.flowchat.data.YandexOAuthRepository

class SecurityViewModel(
    private val repository: SecurityRepository,
    private val yandexOAuth: YandexOAuthRepository,
) : ViewModel() {

    /**
     * Every write uses update, which applies its lambda atomically, so coroutines finishing in any
     * order each change only the fields they copy.
     */
    private val _state = MutableStateFlow(SecurityUiState())
    val state: StateFlow<SecurityUiState> = _state.asStateFlow()

    /**
     * Filled on the first successful loadConfig in startYandexLink and reused afterwards. It stays
     * null until then, so completeYandexLink has no fallback redirect URI before a link has been
     * started in this instance.
     */
    private var yandexConfig: YandexOAuthConfigResponse? = null

    /**
     * Only results in LINK mode are handled here; results in any other mode are ignored. The
     * lambda is stored in a field so that onCleared can remove the same reference that init added.
     */
    private val yandexListener: (YandexOAuthCoordinator.OAuthResult) -> Unit = { result ->
        if (result.mode == YandexOAuthCoordinator.Mode.LINK) {
            completeYandexLink(result.code, result.redirectUri)
        }
    }

    /**
     * Registering here means a code can arrive while the first reload is still running. Both paths
     * update the same state flow.
     */
    init {
        YandexOAuthCoordinator.addListener(yandexListener)
        reload()
    }

    /**
     * Removes the exact function reference added in init, so OAuth results stop reaching a view
     * model whose scope is already cancelled.
     */
    override fun onCleared() {
        YandexOAuthCoordinator.removeListener(yandexListener)
        super.onCleared()
    }

    fun clearSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }

    /**
     * On success, loading is cleared inside applyResponse. On failure it is cleared here. If the
     * error has no message, snackbar becomes null and any pending message is dropped.
     */
    fun reload() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCatching { repository.loadSettings() }
                .onSuccess { applyResponse(it) }
                .onFailure { error ->
                    val message = error.message
                    _state.update { it.copy(loading = false, snackbar = message) }
                }
        }
    }

    /**
     * Enabling always goes straight to the server. Disabling while the state says enabled opens
     * the password dialog instead of sending anything. Disabling when the state already says
     * disabled sends a plain update without a password.
     */
    fun on2faToggle(wantEnabled: Boolean) {
        val current = _state.value
        if (wantEnabled) {
            update2fa(true)
        } else if (current.is2faEnabled) {
            // Turning 2FA off requires the password, so ask for it first.
            _state.update {
                it.copy(
                    showDisable2faDialog = true,
                    disable2faPassword = "",
                    disable2faError = null,
                )
            }
        } else {
            update2fa(false)
        }
    }

    /**
     * A second tap is ignored while savingLastSeen is set. On failure the value is reverted to
     * !enabled, so a failed switch from off to on ends back at off.
     */
    fun onShowLastSeenToggle(enabled: Boolean) {
        if (_state.value.savingLastSeen) return
        _state.update { it.copy(showLastSeen = enabled, savingLastSeen = true) }
        viewModelScope.launch {
            runCatching {
                repository.updateSettings(
                    SecurityUpdateBody(showLastSeen = enabled),
                )
            }
                .onSuccess { applyResponse(it) }
                .onFailure { error ->
                    val message = error.message
                    _state.update {
                        it.copy(
                            showLastSeen = !enabled,
                            savingLastSeen = false,
                            snackbar = message,
                        )
                    }
                }
        }
    }

    /**
     * Follows the same steps as the last-seen toggle, with its own savingNotify guard. That guard
     * is cleared either by applyResponse or by the revert below.
     */
    fun onNotifyLoginToggle(enabled: Boolean) {
        if (_state.value.savingNotify) return
        _state.update { it.copy(notifyLogin = enabled, savingNotify = true) }
        viewModelScope.launch {
            runCatching {
                repository.updateSettings(
                    SecurityUpdateBody(notifyLogin = enabled),
                )
            }
                .onSuccess { applyResponse(it) }
                .onFailure { error ->
                    val message = error.message
                    _state.update {
                        it.copy(
                            notifyLogin = !enabled,
                            savingNotify = false,
                            snackbar = message,
                        )
                    }
                }
        }
    }

    /**
     * Clears the earlier error as the user types, so a rejection message does not stay under an
     * edited password.
     */
    fun updateDisable2faPassword(value: String) {
        _state.update { it.copy(disable2faPassword = value, disable2faError = null) }
    }

    /**
     * Wipes the typed password on cancel so it does not remain in the state.
     */
    fun dismissDisable2faDialog() {
        _state.update {
            it.copy(
                showDisable2faDialog = false,
                disable2faPassword = "",
                disable2faError = null,
            )
        }
    }

    /**
     * The password is trimmed first, so "  " becomes empty and gets a local error without any
     * network call. On success the dialog is closed before applyResponse sets is2faEnabled from
     * the server. On failure the dialog stays open and the message appears inside it rather than
     * as a snackbar.
     */
    fun confirmDisable2fa() {
        val password = _state.value.disable2faPassword.trim()
        if (password.isEmpty()) {
            _state.update { it.copy(disable2faError = "Введите пароль") }
            return
        }
        _state.update { it.copy(saving2fa = true, disable2faError = null) }
        viewModelScope.launch {
            runCatching {
                repository.updateSettings(
                    SecurityUpdateBody(is2faEnabled = false, currentPassword = password),
                )
            }
                .onSuccess { resp ->
                    _state.update {
                        it.copy(
                            saving2fa = false,
                            showDisable2faDialog = false,
                            disable2faPassword = "",
                        )
                    }
                    applyResponse(resp)
                }
                .onFailure { error ->
                    val message = error.message
                    _state.update { it.copy(saving2fa = false, disable2faError = message) }
                }
        }
    }

    /**
     * Does nothing if already linked or busy. If the cached or freshly loaded config is disabled
     * or has a blank clientId, an ApiException is thrown inside runCatching, so its message
     * reaches the snackbar through the normal failure path.
     */
    fun startYandexLink() {
        if (_state.value.yandexLinked || _state.value.yandexLinking) return
        viewModelScope.launch {
            _state.update { it.copy(yandexLinking = true) }
            runCatching {
                val config = yandexConfig ?: yandexOAuth.loadConfig().also { yandexConfig = it }
                if (!config.enabled || config.clientId.isBlank()) {
                    throw ApiException(
                        "disabled",
                        "Вход через Яндекс временно недоступен",
                        0,
                    )
                }
                // The resulting URL is only stored in state. The UI has to open it and then call
                // consumeYandexAuthorizeUrl.
                YandexOAuthCoordinator.buildAuthorizeUrl(
                    config,
                    YandexOAuthCoordinator.Mode.LINK,
                )
            }.onSuccess { url ->
                _state.update {
                    it.copy(
                        yandexLinking = false,
                        yandexAuthorizeUrl = url,
                    )
                }
            }.onFailure { error ->
                val message = error.message
                _state.update { it.copy(yandexLinking = false, snackbar = message) }
            }
        }
    }

    /**
     * Clearing the URL stops the next collection of the state from opening the authorize page a
     * second time.
     */
    fun consumeYandexAuthorizeUrl() {
        _state.update { it.copy(yandexAuthorizeUrl = null) }
    }

    /**
     * Runs only when linked and not busy. yandexLinked is set to false right away, and reload then
     * brings in the server's view of the account.
     */
    fun unlinkYandex() {
        if (_state.value.yandexLinking || !_state.value.yandexLinked) return
        viewModelScope.launch {
            _state.update { it.copy(yandexLinking = true) }
            runCatching {
                yandexOAuth.unlink()
            }.onSuccess {
                _state.update { it.copy(yandexLinking = false, yandexLinked = false) }
                reload()
            }.onFailure { error ->
                val message = error.message
                _state.update { it.copy(yandexLinking = false, snackbar = message) }
            }
        }
    }

    /**
     * Called only from yandexListener. It does not check yandexLinking, so it runs even if another
     * link request is already in flight.
     */
    private fun completeYandexLink(code: String, redirectUri: String) {
        // Fall back to the configured redirect URI when the callback has none.
        val redirect = redirectUri.ifBlank { yandexConfig?.redirectUri.orEmpty() }
        // If both the callback URI and the cached config URI are blank, no exchange is tried and a
        // fixed error message is shown.
        if (redirect.isBlank()) {
            _state.update { it.copy(snackbar = "Не удалось привязать Яндекс ID") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(yandexLinking = true) }
            runCatching { yandexOAuth.linkWithCode(code, redirect) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            yandexLinking = false,
                            yandexLinked = true,
                            snackbar = "Яндекс ID привязан",
                        )
                    }
                    // Runs after the success state is set, so the snackbar is shown while fresh
                    // settings load.
                    reload()
                }
                .onFailure { error ->
                    val message = error.message
                    _state.update { it.copy(yandexLinking = false, snackbar = message) }
                }
        }
    }

    /**
     * Keeps the exact earlier value for the revert, unlike the toggles that invert their argument.
     * On success the server's value replaces the value set here.
     */
    private fun update2fa(enabled: Boolean) {
        if (_state.value.saving2fa) return
        val previous = _state.value.is2faEnabled
        _state.update { it.copy(is2faEnabled = enabled, saving2fa = true) }
        viewModelScope.launch {
            runCatching { repository.updateSettings(SecurityUpdateBody(is2faEnabled = enabled)) }
                .onSuccess { applyResponse(it) }
                .onFailure { error ->
                    val message = error.message
                    _state.update {
                        it.copy(
                            is2faEnabled = previous,
                            saving2fa = false,
                            snackbar = message,
                        )
                    }
                }
        }
    }

    /**
     * The style and emoji are sent together, and emoji defaults to empty. On failure both are
     * restored from the values captured before the optimistic update.
     */
    fun choosePremiumBadgeStyle(style: String, emoji: String = "") {
        if (_state.value.savingPremiumBadge) return
        val previousStyle = _state.value.premiumBadgeStyle
        val previousEmoji = _state.value.premiumBadgeEmoji
        _state.update {
            it.copy(
                premiumBadgeStyle = style,
                premiumBadgeEmoji = emoji,
                savingPremiumBadge = true,
            )
        }
        viewModelScope.launch {
            runCatching {
                repository.updateSettings(
                    SecurityUpdateBody(premiumBadgeStyle = style, premiumBadgeEmoji = emoji),
                )
            }
                .onSuccess { applyResponse(it) }
                .onFailure { error ->
                    val message = error.message
                    _state.update {
                        it.copy(
                            premiumBadgeStyle = previousStyle,
                            premiumBadgeEmoji = previousEmoji,
                            savingPremiumBadge = false,
                            snackbar = message,
                        )
                    }
                }
        }
    }

    /**
     * Replaces every server-backed field and clears loading and all saving flags at once. A blank
     * badge style falls back to "check", and a null or blank twofaCodesVia becomes "none".
     */
    private fun applyResponse(resp: SecuritySettingsResponse) {
        val styleFromServer = resp.premiumBadgeStyle.takeIf { it.isNotBlank() } ?: "check"
        _state.update {
            it.copy(
                loading = false,
                is2faEnabled = resp.is2faEnabled,
                notifyLogin = resp.notifyLogin,
                showLastSeen = resp.showLastSeen,
                savingLastSeen = false,
                emailMasked = resp.accountEmailMasked.orEmpty(),
                emailPlaceholder = resp.accountEmailPlaceholder,
                twofaCodesVia = resp.twofaCodesVia.orEmpty().ifBlank { "none" },
                saving2fa = false,
                savingNotify = false,
                yandexLinked = resp.yandexLinked,
                yandexOauthEnabled = resp.yandexOauthEnabled,
                isPremium = resp.isPremium,
                premiumBadgeStyle = styleFromServer,
                premiumBadgeEmoji = resp.premiumBadgeEmoji,
                savingPremiumBadge = false,
            )
        }
        // Cache the badge locally; failures are ignored.
        viewModelScope.launch {
            // Caching is skipped when no application instance is available. Errors from writing
            // the preferences are caught and discarded.
            val app = FlowChatApplication.get() ?: return@launch
            runCatching {
                AppPreferences(app).setPremiumBadge(
                    styleFromServer,
                    resp.premiumBadgeEmoji,
                )
            }
        }
    }

    /**
     * create ignores modelClass and always builds a SecurityViewModel with the given repositories,
     * which is why the cast is unchecked.
     */
    class Factory(
        private val repository: SecurityRepository,
        private val yandexOAuth: YandexOAuthRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SecurityViewModel(repository, yandexOAuth) as T
    }
}
