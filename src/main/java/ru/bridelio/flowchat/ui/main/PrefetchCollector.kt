/*
 * Prefetches images for the posts just past the visible window whenever the list's first visible
 * index changes. lastPrefetchedIndex stops repeated work for the same index. prefetchedUrls,
 * shared across emissions, skips URLs already requested. Requests are queued on the image loader
 * at prefetchSize.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FlowChatMedia
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

private class PrefetchCollector(
    private val lastPrefetchedIndex: Ref.IntRef,
    private val postsRef: State<List<FeedPostUi>>,
    private val listState: LazyListState,
    private val prefetchedUrls: LinkedHashSet<String>,
    private val scope: CoroutineScope,
    private val imageLoader: ImageLoader,
    private val context: Context,
    private val prefetchSize: Size,
) : FlowCollector<Pair<Boolean, Int>> {

    override suspend fun emit(value: Pair<Boolean, Int>) {
        val first = value.first
        val firstIdx = value.second
        // A true flag skips the emission entirely and leaves lastPrefetchedIndex unchanged.
        if (first) return

        if (firstIdx == lastPrefetchedIndex.element) return
        lastPrefetchedIndex.element = firstIdx
        val snap = postsRef.value
        // Prefetch the few posts just below the visible ones.
        val start = firstIdx + listState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        val end = (start + 2).coerceAtMost(snap.lastIndex)
        if (start > end) return
        var budget = 0
        for (i in start..end) {
            val post = snap.getOrNull(i) ?: continue
            for (url in post.photoUrls.take(2)) {
                if (url.isBlank()) continue
                // At most four URLs, up to two per post, are enqueued per emission, and reaching
                // the cap ends the whole scan.
                if (budget >= 4) return
                if (prefetchedUrls.add(url)) {
                    // Keep the remembered URL set bounded, evicting the oldest entry.
                    if (prefetchedUrls.size > 48) {
                        prefetchedUrls.remove(prefetchedUrls.first())
                    }
                    budget++
                    runCatching {
                        imageLoader.enqueue(
                            ImageRequest.Builder(context)
                                .data(FlowChatMedia.coilModel(url))
                                .size(prefetchSize)
                                .build(),
                        )
                    }
                }
            }
        }
    }
}
