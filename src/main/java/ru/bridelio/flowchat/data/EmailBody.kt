package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

/** The address the sign-in code is sent to. */
@JsonClass(generateAdapter = true)
data class EmailBody(val email: String)
