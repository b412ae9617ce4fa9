package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

/** The one-time sign-in code, digits only. */
@JsonClass(generateAdapter = true)
data class CodeBody(val code: String)
