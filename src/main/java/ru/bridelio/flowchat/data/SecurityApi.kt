/*
 * Retrofit interface for security_settings.php, where a GET reads the settings and a POST sends a
 * SecurityUpdateBody, and both return the raw response body.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SecurityApi {
    @GET("security_settings.php")
    suspend fun getSettings(): Response<ResponseBody>

    @POST("security_settings.php")
    suspend fun updateSettings(@Body body: SecurityUpdateBody): Response<ResponseBody>
}
