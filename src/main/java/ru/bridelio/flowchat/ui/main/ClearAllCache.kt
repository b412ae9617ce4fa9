/*
 * Clears every cache category through AppCacheManager, shows a confirmation snackbar, then reloads
 * the cache statistics, keeping clearing true for the whole step.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppCacheManager
import ru.bridelio.flowchat.data.AppCacheStats

internal suspend fun clearAllCache(
    snackbarHostState: SnackbarHostState,
    context: Context,
    clearing: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    stats: MutableState<AppCacheStats?>
) {
    clearing.value = true
    // Failures are ignored; the snackbar is shown either way
    runCatching { AppCacheManager.clearAll(context) }
    snackbarHostState.showSnackbar(context.getString(R.string.settings_cache_cleared))
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearing only turns
    // false after that wait.
    clearing.value = false
    reloadStats(scope, loading, context, stats)
}
