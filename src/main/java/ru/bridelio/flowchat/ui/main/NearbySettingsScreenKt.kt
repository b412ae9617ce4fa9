/*
 * Handlers for the nearby settings switches check the BLE runtime permissions, ask for them
 * through a result launcher, then save the matching preference and drive the BLE controller inside
 * coroutines. Turning BLE on without permissions never saves anything directly: the first time it
 * launches the request and onPermissionsResult finishes the enable path, and later times it only
 * shows a snackbar. The scan and advertise switches save their own flag and restart the controller
 * only while BLE is on, and peerTitleOf picks a display title for a nearby peer.
 */
package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.transport.ble.NearbyMeshPeerUi
import ru.bridelio.flowchat.transport.ble.NearbyPeerUi

// Android 12+ uses the dedicated Bluetooth permissions; older versions need location for BLE scans.
private fun requiredBlePermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
    )
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Returns false as soon as any required permission is missing, so a partial grant counts as no
 * grant.
 */
private fun hasAllPermissions(context: Context): Boolean = requiredBlePermissions().all { permission ->
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Handles the BLE switch. Permissions are requested only once; after that a missing
 * permission is reported with a snackbar instead of asking again.
 */
private fun onBleToggle(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    scope: CoroutineScope,
    context: Context,
    userDeclined: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    preferences: AppPreferences,
    bleController: BleExperimentalController,
    isChecked: Boolean,
) {
    if (isChecked) {
        if (!hasAllPermissions(context)) {
            // userDeclined is set before the request is launched, so any later attempt falls
            // through to the snackbar whatever the user answered.
            if (!userDeclined.value) {
                userDeclined.value = true
                launcher.launch(requiredBlePermissions())
            } else {
                scope.launch {
                    snackbarHostState.showSnackbar(context.getString(R.string.snackbar_ble_no_permissions))
                }
            }
            // Returning here leaves both the preference and the controller unchanged; the switch
            // only turns on through onPermissionsResult.
            return
        }
        scope.launch {
            preferences.setBleExperimentalEnabled(true)
            bleController.setBleEnabled(true)
        }
    } else {
        scope.launch {
            // Turning off stops the controller before clearing the preference, the reverse of the
            // enable order.
            bleController.setBleEnabled(false)
            preferences.setBleExperimentalEnabled(false)
        }
    }
}

private fun onScanToggle(
    scope: CoroutineScope,
    preferences: AppPreferences,
    bleController: BleExperimentalController,
    isChecked: Boolean,
) {
    scope.launch {
        preferences.setBleScanEnabled(isChecked)
        // setBleEnabled(true) runs again after the flag is saved, but only while BLE is on;
        // otherwise the flag is just stored.
        if (preferences.getBleExperimentalEnabled()) bleController.setBleEnabled(true)
    }
}

private fun onAdvertiseToggle(
    scope: CoroutineScope,
    preferences: AppPreferences,
    bleController: BleExperimentalController,
    isChecked: Boolean,
) {
    scope.launch {
        preferences.setBleAdvertiseEnabled(isChecked)
        if (preferences.getBleExperimentalEnabled()) bleController.setBleEnabled(true)
    }
}

private fun onPermissionsResult(
    bleController: BleExperimentalController,
    scope: CoroutineScope,
    preferences: AppPreferences,
    snackbarHostState: SnackbarHostState,
    context: Context,
    result: Map<String, @JvmSuppressWildcards Boolean>,
) {
    // An empty result map counts as all granted, because all() on no values returns true.
    val allGranted = result.values.all { it }
    // Capabilities are refreshed whether or not the grant succeeded.
    bleController.refreshCapabilities()
    if (allGranted) {
        scope.launch {
            preferences.setBleExperimentalEnabled(true)
            bleController.setBleEnabled(true)
        }
    } else {
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.snackbar_ble_no_permissions))
        }
    }
}

private fun peerTitleOf(meshPeer: NearbyMeshPeerUi?, peer: NearbyPeerUi?): String =
    if (meshPeer != null) {
        // "@alex" gives "alex"; "@" alone becomes blank and falls back to name, then to the
        // default title if that is blank too.
        meshPeer.username.removePrefix("@").ifBlank { meshPeer.name }.ifBlank { "Пользователь FlowChat" }
    } else {
        // A null peer gives an empty name, so the default title is used; names like "fc-12" are
        // also replaced.
        peer?.displayName.orEmpty()
            .takeIf { it.isNotBlank() && !it.startsWith("FC-", ignoreCase = true) }
            ?: "Пользователь FlowChat"
    }
