/*
 * Returns the unparsed analytics response for one post hash, with no status check.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun postAnalyticsRaw(repository: FeedRepository, postHash: String): Response<ResponseBody> =
    repository.feedApi.postAnalytics(postHash)
