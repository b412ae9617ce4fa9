/*
 * Draws the password visibility toggle icon, choosing its glyph from the UI state's
 * passwordVisible flag.
 */
package ru.bridelio.flowchat.ui.qrlogin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun QrLoginPasswordVisibilityIcon(state: QrLoginUiState) {
                                        // A null contentDescription means accessibility services
                                        // get no label from this icon itself.
                                        Icon(
                                            imageVector = if (state.passwordVisible) {
                                                // While the password is shown, the crossed-out eye
                                                // appears, pointing at the hide action.
                                                Icons.Outlined.VisibilityOff
                                            } else {
                                                // While the password is hidden, the open eye
                                                // appears, pointing at the reveal action.
                                                Icons.Outlined.Visibility
                                            },
                                            contentDescription = null,
                                        )
                                    }
