/*
 * Suspends while the root snackbar shows the localized QR login success message.
 */
package ru.bridelio.flowchat

import android.content.Context

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLoginSuccessSnackbar(
    rootSnackbar: SnackbarHostState,
    localizedContext: Context,
) {
    rootSnackbar.showSnackbar(localizedContext.getString(R.string.qr_login_success))
}
