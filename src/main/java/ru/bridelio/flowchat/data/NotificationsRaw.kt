/*
 * Returns the raw notifications response, leaving status checks and parsing to the caller.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun notificationsRaw(repository: FeedRepository): Response<ResponseBody> =
    repository.feedApi.notifications()
