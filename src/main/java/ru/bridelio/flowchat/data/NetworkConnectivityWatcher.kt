/*
 * Watches the OS network state and forces a chat reconnect when a network with internet access
 * appears or changes, using a registered network callback or, if that registration throws, the
 * legacy connectivity broadcast. All events go through maybeReconnect, which allows at most one
 * forced reconnect per 4 seconds. stop unregisters whichever listener exists and clears started so
 * a later start can register again.
 */
package ru.bridelio.flowchat.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log

/** Reconnect chat when OS reports a new usable network. */
object NetworkConnectivityWatcher {
    private var callback: ConnectivityManager.NetworkCallback? = null

    private var legacyReceiver: BroadcastReceiver? = null

    @Volatile
    private var started = false

    @Volatile
    private var lastReconnectAtMs = 0L

    fun start(context: Context) {
        val app = context.applicationContext
        if (started) return
        started = true
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    maybeReconnect("available")
                }

                override fun onLost(network: Network) {
                    Log.d("NetworkWatch", "network lost")
                }

                // Capability changes can arrive repeatedly for one network; the 4-second throttle
                // in maybeReconnect absorbs such bursts.
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        maybeReconnect("caps")
                    }
                }
            }
        // The callback is stored before registering, so even when registration fails stop still
        // tries to unregister it and ignores the resulting error.
        callback = cb
        val request =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        try {
            cm.registerNetworkCallback(request, cb)
        } catch (e: Throwable) {
            Log.w("NetworkWatch", "registerNetworkCallback failed: ${e.message}")
            registerLegacyReceiver(app)
        }
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        callback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Throwable) {
            }
        }
        callback = null
        legacyReceiver?.let {
            try {
                app.unregisterReceiver(it)
            } catch (_: Throwable) {
            }
        }
        legacyReceiver = null
        started = false
    }

    @Suppress("DEPRECATION")
    private fun registerLegacyReceiver(app: Context) {
        if (legacyReceiver != null) return
        val r =
            object : BroadcastReceiver() {
                // The broadcast fires on any connectivity change, including loss, and each one
                // requests a reconnect subject to the throttle.
                override fun onReceive(context: Context?, intent: Intent?) {
                    maybeReconnect("legacy")
                }
            }
        legacyReceiver = r
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(r, filter)
        }
    }

    /**
     * lastReconnectAtMs starts at 0, so the first event always passes; for example, events at
     * 10000, 12500 and 14100 ms reconnect at 10000 and 14100, while 12500 is dropped because only
     * 2500 ms had passed.
     */
    private fun maybeReconnect(reason: String) {
        val now = System.currentTimeMillis()
        if (now - lastReconnectAtMs < 4000L) return
        lastReconnectAtMs = now
        Log.d("NetworkWatch", "reconnect due to $reason")
        ChatConnectionManager.forceReconnect(reason)
    }
}
