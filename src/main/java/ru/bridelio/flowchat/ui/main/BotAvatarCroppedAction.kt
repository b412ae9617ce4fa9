/*
 * Wraps the avatar upload state and a repository into one callback that takes image bytes, so a
 * caller only supplies the bytes, and each call hands everything to botAvatarPicked.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.BotManageItem
import ru.bridelio.flowchat.data.BotManageRepository

/**
 * Holds references to the shared MutableState objects rather than copies of their values, so
 * botAvatarPicked reads and changes the current state at each call.
 */
class BotAvatarCroppedAction(
    private val scope: CoroutineScope,
    private val uploading: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<BotManageItem>>,
    private val selectedItem: MutableState<BotManageItem?>,
    private val repository: BotManageRepository,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val targetId: MutableState<Int?>,
    private val pendingBytes: MutableState<ByteArray?>,
) : Function1<ByteArray, Unit> {
    override operator fun invoke(bytes: ByteArray) {
        botAvatarPicked(
            scope,
            uploading,
            loading,
            items,
            selectedItem,
            repository,
            snackbarHostState,
            context,
            targetId,
            pendingBytes,
            bytes
        )
    }
}
