/*
 * Retrofit interface for sessions.php: GET lists sessions and POST sends a SessionActionBody, and
 * both return the raw body for the caller to parse.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SessionsApi {
    @GET("sessions.php")
    suspend fun list(): Response<ResponseBody>

    @POST("sessions.php")
    suspend fun action(@Body body: SessionActionBody): Response<ResponseBody>
}
