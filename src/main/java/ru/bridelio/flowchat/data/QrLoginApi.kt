/*
 * Retrofit endpoint that POSTs a QR web-login confirmation and returns the raw HTTP response.
 */
package ru.bridelio.flowchat.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface QrLoginApi {
    @POST("mobile_qr_web_login_confirm.php")
    suspend fun confirm(@Body body: QrLoginConfirmBody): Response<QrLoginConfirmResponse>
}
