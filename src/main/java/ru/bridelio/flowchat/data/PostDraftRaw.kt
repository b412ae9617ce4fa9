/*
 * Returns the post draft response as it is, without status checks or parsing.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun postDraftRaw(repository: FeedRepository): Response<ResponseBody> =
    repository.feedApi.postDraft()
