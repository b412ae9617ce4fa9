/*
 * Link-call result; every field has a default, so any key may be absent.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YandexLinkResponse(
  val ok: Boolean = false,
  val error: String? = null,
  @Json(name = "yandex_linked")
  val yandexLinked: Boolean? = null,
)
