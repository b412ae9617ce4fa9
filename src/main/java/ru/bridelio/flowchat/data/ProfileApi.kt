/*
 * Declares a suspending Retrofit call that POSTs an UpdateProfileBody as JSON to
 * update_profile.php and returns the raw response.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ProfileApi {
    @POST("update_profile.php")
    suspend fun updateProfile(@Body body: UpdateProfileBody): Response<ResponseBody>
}
