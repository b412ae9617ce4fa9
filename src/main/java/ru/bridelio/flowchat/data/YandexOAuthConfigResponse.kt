/*
 * OAuth client settings served by the backend; every field has a default, so an empty object
 * parses with ok and enabled both false.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YandexOAuthConfigResponse(
  val ok: Boolean = false,
  val enabled: Boolean = false,
  @Json(name = "client_id")
  val clientId: String = "",
  @Json(name = "redirect_uri")
  val redirectUri: String = "",
  val scope: String = "login:email login:info",
  val error: String? = null,
)
