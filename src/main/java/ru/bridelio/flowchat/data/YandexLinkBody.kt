/*
 * JSON body for Moshi with a single field, the action string.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YandexLinkBody(val action: String)
