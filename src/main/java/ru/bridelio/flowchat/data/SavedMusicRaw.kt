/*
 * Returns the saved music response as it is, leaving parsing to callers.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun savedMusicRaw(repository: FeedRepository): Response<ResponseBody> =
    repository.feedApi.savedMusic()
