/*
 * Clears one cache category chosen by kind, then shows the same confirmation snackbar and reloads
 * the statistics, with clearing true throughout.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppCacheManager
import ru.bridelio.flowchat.data.AppCacheStats
import ru.bridelio.flowchat.data.CacheCategoryKind

internal suspend fun clearCacheKind(
    snackbarHostState: SnackbarHostState,
    context: Context,
    clearing: MutableState<Boolean>,
    kind: CacheCategoryKind,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    stats: MutableState<AppCacheStats?>
) {
    // Set before the clear so clearing stays true through both the clear and the snackbar wait.
    clearing.value = true
    // Failures are ignored; the snackbar is shown either way
    runCatching { AppCacheManager.clear(context, kind) }
    snackbarHostState.showSnackbar(context.getString(R.string.settings_cache_cleared))
    clearing.value = false
    // The reload runs after every clear attempt, whether it succeeded or threw.
    reloadStats(scope, loading, context, stats)
}
