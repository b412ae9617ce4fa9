/*
 * Checks whether Firebase is set up and fetches the current FCM registration token, turning caught
 * exceptions into false or null so callers only ever see a usable value or nothing.
 */
package ru.bridelio.flowchat.data

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object FcmAvailability {
    /**
     * getInstance throws when no default FirebaseApp exists, which lands in the catch; a blank
     * application id also counts as unconfigured.
     */
    fun isConfigured(): Boolean = try {
        FirebaseApp.getInstance().options.applicationId.isNotBlank()
    } catch (e: Exception) {
        Log.d("FcmAvailability", "Firebase is not configured: ${e.message}")
        false
    }

    suspend fun currentTokenOrNull(): String? {
        if (!isConfigured()) return null
        return try {
            suspendCancellableCoroutine { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!cont.isActive) return@addOnCompleteListener
                    // A failed task, a null result and a blank token all end as null.
                    val token = if (task.isSuccessful) task.result?.trim().orEmpty() else ""
                    cont.resume(token.ifEmpty { null })
                }
            }
        } catch (e: Exception) {
            Log.w("FcmAvailability", "FCM token fetch failed: ${e.message}")
            null
        }
    }
}
