/*
 * Holds the login screen state as one immutable value: the current step, the entered fields,
 * progress, messages and the saved session after login.
 */
package ru.bridelio.flowchat.ui.login

import ru.bridelio.flowchat.data.SavedSession

data class LoginUiState(
    val step: LoginStep = LoginStep.Email,
    val email: String = "",
    val maskedEmail: String = "",
    val otpDigits: List<String> = List(6) { "" },
    val password: String = "",
    val passwordVisible: Boolean = false,
    val firstName: String = "",
    val lastName: String = "",
    val agreeTerms: Boolean = false,
    val loading: Boolean = false,
    val info: String? = null,
    val error: String? = null,
    val loggedIn: SavedSession? = null,
    val yandexEnabled: Boolean = false,
    val pendingYandexAuthorizeUrl: String? = null,
)
