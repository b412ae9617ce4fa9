/*
 * Fetches one post by hash as a raw response, and loadSinglePost normalizes the hash before
 * calling it.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun singlePostRaw(repository: FeedRepository, hash: String): Response<ResponseBody> =
    repository.feedApi.singlePost(hash)
