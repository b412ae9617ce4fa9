/*
 * Wraps shareExternal as a no-argument callback. Each invoke launches a coroutine in the given
 * scope that runs one external share with the stored photos, chat hash and text, and reports
 * progress through the stored boolean state.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExternalShareAction(
    private val scope: CoroutineScope,
    private val onExternalShareDone: () -> Unit,
    private val state: MutableState<Boolean>,
    private val list: List<Pair<String, String>>,
    private val context: Context,
    private val shareChatHash: String,
    private val shareText: String,
) : () -> Unit {
    override fun invoke() {
        // Repeated invokes start separate coroutines, and each one sets and clears the same state.
        scope.launch {
            shareExternal(
                onExternalShareDone = onExternalShareDone,
                sharingExternal = state,
                sharePhotos = list,
                context = context,
                shareChatHash = shareChatHash,
                shareText = shareText,
            )
        }
    }
}
