/*
 * Declares the Retrofit endpoints of a multi-step email sign-in: send, resend or verify a code,
 * then submit a password or profile. Each posts a body and returns the raw Response, which callers
 * must check themselves.
 */
package ru.bridelio.flowchat.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("mobile_gate_send.php")
    suspend fun sendCode(@Body body: EmailBody): Response<GateResponse>

    @POST("mobile_gate_resend.php")
    suspend fun resendCode(@Body body: EmptyBody = EmptyBody()): Response<GateResponse>

    @POST("mobile_gate_verify.php")
    suspend fun verifyCode(@Body body: CodeBody): Response<GateResponse>

    @POST("mobile_gate_password.php")
    suspend fun submitPassword(@Body body: PasswordBody): Response<GateResponse>

    @POST("mobile_gate_profile.php")
    suspend fun submitProfile(@Body body: ProfileBody): Response<GateResponse>
}
