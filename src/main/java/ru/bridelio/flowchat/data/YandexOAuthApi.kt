/*
 * Retrofit endpoints, relative to the client's base URL, for loading OAuth settings, exchanging an
 * authorization code and posting link actions; each returns the raw Response, so callers check the
 * HTTP status themselves.
 */
package ru.bridelio.flowchat.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface YandexOAuthApi {
  @GET("mobile_yandex_config.php")
  suspend fun loadConfig(): Response<YandexOAuthConfigResponse>

  @POST("mobile_yandex_oauth.php")
  suspend fun completeOAuth(@Body body: YandexOAuthCompleteBody): Response<YandexOAuthResultResponse>

  @POST("yandex_link.php")
  suspend fun unlink(@Body body: YandexLinkBody): Response<YandexLinkResponse>
}
