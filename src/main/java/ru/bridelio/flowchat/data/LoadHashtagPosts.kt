/*
 * Fetches posts for a hashtag through the repository, parses the feed JSON and maps it to UI
 * posts, throwing ApiException when the reply carries an error.
 */
package ru.bridelio.flowchat.data

suspend fun loadHashtagPosts(repository: FeedRepository, tag: String): List<FeedPostUi> {
    // Input "  #kotlin " becomes "kotlin", and a blank or bare "#" tag returns an empty list
    // without a request.
    val normalized = tag.trim().removePrefix("#")
    if (normalized.isEmpty()) return emptyList()
    val raw = repository.execute { HashtagPostsRawCall(repository, normalized)() }
    val data = FeedJsonParser.parseFeedList(raw)
    data.error?.let { err -> throw ApiException(err, "Не удалось загрузить посты по тегу", 0) }
    return FeedMappers.mapPosts(data.posts)
}
