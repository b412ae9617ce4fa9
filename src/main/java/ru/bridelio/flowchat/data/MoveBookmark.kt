/*
 * Sends a bookmark_move request for a post and throws ApiException unless the JSON reply has ok
 * set to true.
 */
package ru.bridelio.flowchat.data

import org.json.JSONObject

suspend fun moveBookmark(repository: FeedRepository, postHash: String, collectionId: Int?) {
    val body = JSONObject()
        .put("action", "bookmark_move")
        .put("post_hash", postHash)
    // The collection_id key is always sent, because put with a null value would drop it, so null
    // becomes JSONObject.NULL.
    if (collectionId != null) body.put("collection_id", collectionId)
    else body.put("collection_id", JSONObject.NULL)
    val raw = repository.postJson(body)
    val json = JSONObject(raw)
    // A missing ok field counts as failure because optBoolean defaults to false, and the error
    // text fills both code and message.
    if (!json.optBoolean("ok")) {
        throw ApiException(json.optString("error", "error"), json.optString("error", "Не удалось переместить закладку"), 0)
    }
}
