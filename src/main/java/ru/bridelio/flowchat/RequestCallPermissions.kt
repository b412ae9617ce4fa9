/*
 * Suspends until the call permissions are settled. It returns true at once when every permission
 * for the call type is already granted; otherwise it stores a resuming handler in shared state and
 * launches the system request.
 */
package ru.bridelio.flowchat

import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.bridelio.flowchat.data.CallPermissionBridge

suspend fun requestCallPermissions(
    callPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    activity: MainActivity,
    callPermissionContinuation: MutableState<((Boolean) -> Unit)?>,
    video: Boolean
): Boolean = suspendCancellableCoroutine { cont ->
    val perms = CallPermissionBridge.permissionsForCall(video)
    // An empty permission list also passes this check and gives true with no dialog.
    if (perms.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
        cont.resume(true)
        return@suspendCancellableCoroutine
    }
    // The launcher result callback resumes the coroutine through this handler.
    callPermissionContinuation.value = PermissionResultHandler(cont)
    // The handler is stored before launching so that the result callback can find it.
    callPermissionsLauncher.launch(perms)
}
