/*
 * Uninstalls CallPermissionBridge when the Compose effect that returned this result leaves
 * composition.
 */
package ru.bridelio.flowchat

import androidx.compose.runtime.DisposableEffectResult

import ru.bridelio.flowchat.data.CallPermissionBridge

class CallPermissionDisposable : DisposableEffectResult {
    override fun dispose() {
        CallPermissionBridge.uninstall()
    }
}
