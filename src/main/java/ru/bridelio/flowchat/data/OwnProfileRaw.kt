/*
 * Requests the given user's author profile as a raw response, always passing 40 as the second
 * argument.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun ownProfileRaw(repository: FeedRepository, userHash: String): Response<ResponseBody> =
    repository.feedApi.authorProfile(userHash, 40)
