/*
 * Request body carrying an authorization code and redirect URI; mode defaults to "login" when
 * omitted.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YandexOAuthCompleteBody(
  val code: String,
  @Json(name = "redirect_uri")
  val redirectUri: String,
  val mode: String = "login",
)
