/*
 * Turns off add-account mode by passing false once the add-account login state holds a logged-in
 * value.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.ui.login.LoginUiState

internal fun resetAddingAccountWhenLoggedIn(
    addAccountState: LoginUiState,
    addingAccount: (Boolean) -> Unit,
) {
    if (addAccountState.loggedIn != null) {
        addingAccount(false)
    }
}
