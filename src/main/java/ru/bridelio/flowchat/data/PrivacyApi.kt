/*
 * Retrofit interface for privacy settings: GET reads and POST writes the same endpoint, both
 * returning a raw ResponseBody.
 */
package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PrivacyApi {
    @GET("privacy_settings.php")
    suspend fun getSettings(): Response<ResponseBody>

    @POST("privacy_settings.php")
    suspend fun updateSettings(@Body body: PrivacyUpdateBody): Response<ResponseBody>

}
