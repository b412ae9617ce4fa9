package ru.bridelio.flowchat.data

/** A shared location, sent as a message "fclocation:{"lat":…,"lng":…}". */
data class ChatLocationAttachment(
    val lat: Double,
    val lng: Double,
)
