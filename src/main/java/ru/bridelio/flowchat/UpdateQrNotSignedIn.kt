package ru.bridelio.flowchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.bridelio.flowchat.data.SavedSession

fun updateQrNotSignedIn(
    pendingQrToken: MutableState<String?>,
    showQrNotSignedIn: MutableState<Boolean>,
    session: State<SavedSession?>
) {
    // With no pending token the notice is always hidden. Otherwise it shows only while signed out.
    if (pendingQrToken.value.isNullOrBlank()) {
        showQrNotSignedIn.value = false
    } else {
        showQrNotSignedIn.value = session.value == null
    }
}
