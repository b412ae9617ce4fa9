/*
 * Loads one post by its trimmed, lowercased hash and returns its UI model, throwing ApiException
 * for a server error or an empty result.
 */
package ru.bridelio.flowchat.data

suspend fun loadSinglePost(repository: FeedRepository, postHash: String): FeedPostUi {
    val normalized = postHash.trim().lowercase()
    val raw = repository.execute { singlePostRaw(repository, normalized) }
    val data = FeedJsonParser.parseFeedList(raw)
    data.error?.let { err -> throw ApiException(err, "Не удалось загрузить пост", 0) }
    // Only the first mapped post is used, and an empty list yields the not_found code.
    return FeedMappers.mapPosts(data.posts).firstOrNull()
        ?: throw ApiException("not_found", "Пост не найден", 0)
}
