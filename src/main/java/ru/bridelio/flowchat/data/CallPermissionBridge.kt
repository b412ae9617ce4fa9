package ru.bridelio.flowchat.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Lets call code outside the UI ask for the microphone (and camera) permissions. The activity
 * installs a requester that shows the system dialog and reports the result; without one, a
 * missing permission counts as refused.
 */
object CallPermissionBridge {
    @Volatile
    private var requester: ((Boolean, (Boolean) -> Unit) -> Unit)? = null

    private val _permissionDenied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** One event per refused call permission request, for the "microphone denied" notice. */
    val permissionDenied: SharedFlow<Unit> = _permissionDenied.asSharedFlow()

    fun install(requester: (withVideo: Boolean, result: (Boolean) -> Unit) -> Unit) {
        this.requester = requester
    }

    fun uninstall() {
        requester = null
    }

    fun permissionsForCall(video: Boolean): Array<String> =
        if (video) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }

    /**
     * True at once when every permission the call needs is held; otherwise asks through the
     * installed requester on the main thread and suspends until the user answers.
     */
    suspend fun ensureForCall(ctx: Context, withVideo: Boolean): Boolean {
        val missing = permissionsForCall(withVideo).any {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }
        if (!missing) return true
        val ask = requester
        val granted = ask != null && withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                ask(withVideo) { ok -> if (cont.isActive) cont.resume(ok) }
            }
        }
        if (!granted) _permissionDenied.tryEmit(Unit)
        return granted
    }
}
