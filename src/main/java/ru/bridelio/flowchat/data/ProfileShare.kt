/*
 * Builds a share link by trimming the username, removing one leading @ and URL-encoding it in
 * UTF-8.
 */
package ru.bridelio.flowchat.data

import java.net.URLEncoder

object ProfileShare {
    fun profileUrl(username: String): String =
        "https://link.messenger.example/?u=" +
            URLEncoder.encode(username.trim().removePrefix("@"), Charsets.UTF_8.name())
}
