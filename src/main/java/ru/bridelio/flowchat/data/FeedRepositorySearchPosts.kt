/*
 * Runs a feed post search on the IO dispatcher, parses the reply, and maps its posts for the UI. A
 * parser error is thrown as ApiException.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FeedRepository.searchPosts(query: String): List<FeedPostUi> = withContext(Dispatchers.IO) {
    val q = query.trim()
    // A trimmed query under two characters never hits the network. For example, " a " trims to
    // "a", which has length 1, so the result is an empty list.
    if (q.length < 2) return@withContext emptyList()
    val body = execute(searchPostsRaw(q))
    val p = FeedJsonParser.parseFeedList(body)
    if (p.error != null) throw ApiException(p.error, "Не удалось выполнить поиск", 0)
    FeedMappers.mapPosts(p.posts)
}
