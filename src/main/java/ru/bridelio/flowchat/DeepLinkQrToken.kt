package ru.bridelio.flowchat

/** Переносит QR-токен из deep link в ожидающее состояние и сбрасывает его у активити. */
internal fun applyDeepLinkQrToken(
    incomingQrToken: String?,
    activity: MainActivity,
    pendingQrToken: (String) -> Unit
) {
    // A null token leaves the pending value unchanged.
    val token = incomingQrToken ?: return
    pendingQrToken(token)
    // The token is cleared so the same deep link is not applied twice.
    activity.deepLinkQrToken = null
}
