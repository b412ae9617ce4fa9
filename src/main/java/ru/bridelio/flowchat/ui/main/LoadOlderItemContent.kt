/*
 * Adapts LoadOlderSentinel to a lazy list's item-content signature, forwarding both loading flags
 * and the load callback.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LoadOlderItemContent(
    private val loadingOlder: Boolean,
    private val loading: Boolean,
    private val onLoadOlder: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The item scope goes unused; loading becomes olderMessagesLoading.
        LoadOlderSentinel(
            loadingOlder = loadingOlder,
            olderMessagesLoading = loading,
            onLoadOlder = onLoadOlder,
        )
    }
}
