/*
 * Declares a suspending Retrofit GET to profile_by_username.php, sending the username as query
 * parameter u.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ProfileLookupApi {
    @GET("profile_by_username.php")
    suspend fun profileByUsername(@Query("u") username: String): Response<ResponseBody>
}
