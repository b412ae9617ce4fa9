package ru.bridelio.flowchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.bridelio.flowchat.ui.login.LoginUiState

internal fun resetAddingAccountWhenLoggedIn(
    addAccountState: State<LoginUiState>,
    addingAccount: MutableState<Boolean>,
) {
    // Any non-null login result ends the add-account flow; otherwise the flag is left as it is.
    if (addAccountState.value.loggedIn != null) {
        addingAccount.value = false
    }
}
