/*
 * A Boolean callback that resumes a suspended permission request with the grant result.
 */
package ru.bridelio.flowchat

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class PermissionResultHandler(
    private val cont: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        // Call this once only, because resuming a continuation that is already resumed throws.
        cont.resume(granted)
    }
}
