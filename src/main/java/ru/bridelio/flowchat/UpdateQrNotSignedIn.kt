/*
 * Shows the QR not-signed-in notice only when a non-blank QR token is pending and no session is
 * saved; in every other case it hides the notice.
 */
package ru.bridelio.flowchat

import androidx.compose.runtime.State
import ru.bridelio.flowchat.data.SavedSession

fun updateQrNotSignedIn(
    pendingQrToken: String?,
    showQrNotSignedIn: (Boolean) -> Unit,
    session: State<SavedSession?>
) {
    if (pendingQrToken.isNullOrBlank()) {
        showQrNotSignedIn(false)
    } else {
        showQrNotSignedIn(session.value == null)
    }
}
