package ru.bridelio.flowchat.ui.main

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Size
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FlowChatMedia

/**
 * Warms the image cache with the photos of the few posts just below [firstVisibleIndex]: at most
 * two photos a post and five requests a call. [alreadyPrefetched] remembers the URLs already
 * requested (the oldest dropped past 48), so a URL is enqueued only once.
 */
internal fun prefetchFeedPhotoUrls(
    imageLoader: ImageLoader,
    posts: List<FeedPostUi>,
    firstVisibleIndex: Int,
    context: Context,
    requestSize: Size,
    alreadyPrefetched: MutableSet<String>,
) {
    val start = firstVisibleIndex + 1
    val end = (start + 2).coerceAtMost(posts.lastIndex)
    if (start > end) return
    var budget = 0
    for (i in start..end) {
        val post = posts.getOrNull(i) ?: continue
        for (url in post.photoUrls.take(2)) {
            if (url.isBlank() || url in alreadyPrefetched) continue
            if (budget >= 5) return
            alreadyPrefetched.add(url)
            if (alreadyPrefetched.size > 48) {
                alreadyPrefetched.remove(alreadyPrefetched.first())
            }
            budget++
            imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(FlowChatMedia.coilModel(url))
                    .size(requestSize)
                    .build(),
            )
        }
    }
}
