package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.AppCacheManager
import ru.bridelio.flowchat.data.AppCacheStats

/**
 * Rescans the cache in scope and puts the result in stats. loading is set while the scan runs and
 * cleared after it, whatever the outcome.
 */
internal fun reloadStats(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    stats: MutableState<AppCacheStats?>,
) {
    scope.launch {
        loading.value = true
        try {
            stats.value = AppCacheManager.scan(context)
        } finally {
            loading.value = false
        }
    }
}
