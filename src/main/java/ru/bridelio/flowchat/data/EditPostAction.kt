/*
 * Validates a new post body and submits it as a JSON edit action, passing the postJson result to
 * ensureOk.
 */
package ru.bridelio.flowchat.data

import org.json.JSONObject

internal class EditPostAction(
    private val repository: FeedRepository,
    private val postHash: String,
    private val body: String,
) {
    suspend operator fun invoke() {
        // Trimming first means a body of only whitespace, such as "  ", becomes empty and throws
        // before any request is built or sent.
        val b = body.trim()
        if (b.isEmpty()) throw ApiException("empty_body", "Пустой текст", 0)
        val json = JSONObject()
            .put("action", "edit")
            .put("post_hash", postHash)
            .put("body", b)
            .put("body_is_dve", false)
        repository.ensureOk(repository.postJson(json))
    }
}
