/*
 * Immutable snapshot of the sessions screen, whose defaults describe the first load: loading, an
 * empty list, nothing being revoked and no messages.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.UserSessionDto

data class SessionsUiState(
    val loading: Boolean = true,
    val sessions: List<UserSessionDto> = emptyList(),
    val revokingId: Int? = null,
    val revokingOthers: Boolean = false,
    val error: String? = null,
    val snackbar: String? = null,
    val logoutRequired: Boolean = false,
)
