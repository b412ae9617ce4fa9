package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

/** JSON body with no meaningful parameters. */
@JsonClass(generateAdapter = true)
data class EmptyBody(val dummy: String? = null)
