/*
 * Gives a composable a lambda that fetches one location fix. The lambda checks for fine or coarse
 * permission and, if both are missing, asks for both; a grant of either leads to requestOnce.
 * requestOnce reports a last known fix under five minutes old at once. Otherwise it asks one
 * provider for a single update and calls onUnavailable after a 30-second timeout. Each path ends
 * in onLocation or onUnavailable.
 */
@file:JvmName("OneShotLocationRequestKt")

package ru.bridelio.flowchat.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat

/** Однократный запрос геолокации с обработкой разрешения. */
@Composable
fun rememberOneShotLocationRequest(
    onLocation: (lat: Double, lon: Double) -> Unit,
    onUnavailable: () -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    val currentOnLocation by rememberUpdatedState(onLocation)
    val currentOnUnavailable by rememberUpdatedState(onUnavailable)

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) {
            requestOnce(context, onUnavailable, onLocation)
        } else {
            onUnavailable()
        }
    }

    // remember has no keys, so the context and launcher from the first composition stay in use;
    // the callbacks are read at their latest values.
    return remember {
        {
            if (hasLocationPermission(context)) {
                requestOnce(context, currentOnUnavailable, currentOnLocation)
            } else {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
    }
}

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

private fun requestOnce(
    context: Context,
    onUnavailable: () -> Unit,
    onLocation: (lat: Double, lon: Double) -> Unit,
) {
    // A missing LocationManager counts as unavailable instead of throwing.
    val lm = context.getSystemService(LocationManager::class.java) ?: run {
        onUnavailable()
        return
    }
    // GPS is listed first, so when both providers are enabled the live request goes to GPS,
    // unless only coarse access is granted.
    val providers = listOfNotNull(
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else null,
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else null,
    )
    // With both providers disabled the call ends here, with no request made.
    if (providers.isEmpty()) {
        onUnavailable()
        return
    }

    // Свежая (не старше 5 минут) последняя известная точка отдаётся сразу
    val lastKnown = providers
        .mapNotNull { provider -> runCatching { lm.getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { it.time }
    // E.g. a fix 4 minutes old gives 240 000 ms < 300 000 ms, so it is delivered and no live
    // request is made.
    if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < 5 * 60_000L) {
        onLocation(lastKnown.latitude, lastKnown.longitude)
        return
    }

    val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // With coarse access only, network is preferred when enabled, otherwise GPS is used anyway;
    // providers [gps, network] with coarse only picks network.
    val provider = if (hasFine) providers.first()
        else providers.firstOrNull { it == LocationManager.NETWORK_PROVIDER } ?: providers.first()
    // Callbacks arrive on the main looper. The listener removes itself after the first fix; with
    // no fix within LOCATION_TIMEOUT_MS (indoors, say) it is removed and onUnavailable runs.
    val handler = Handler(Looper.getMainLooper())
    val listener = object : LocationListenerCompat {
        override fun onLocationChanged(location: Location) {
            // Cancels the pending timeout, which was posted to this same handler.
            handler.removeCallbacksAndMessages(null)
            runCatching { lm.removeUpdates(this) }
            onLocation(location.latitude, location.longitude)
        }
    }
    // If the request throws, the timeout is never posted, and onFailure calls onUnavailable once.
    runCatching {
        LocationManagerCompat.requestLocationUpdates(
            lm,
            provider,
            LocationRequestCompat.Builder(0).setMaxUpdates(1).build(),
            listener,
            Looper.getMainLooper(),
        )
        handler.postDelayed({
            runCatching { lm.removeUpdates(listener) }
            onUnavailable()
        }, LOCATION_TIMEOUT_MS)
    }.onFailure { onUnavailable() }
}

/**
 * Time allowed for a live fix; the five-minute last known cut-off is separate.
 */
private const val LOCATION_TIMEOUT_MS = 30_000L
