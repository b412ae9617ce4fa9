/*
 * Holds link preview metadata; hasContent needs a title, description or image, and host, site name
 * and favicon do not count.
 */
package ru.bridelio.flowchat.data

data class ChatLinkPreviewMeta(
    val url: String,
    val host: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val siteName: String,
    val faviconUrl: String,
) {
    val hasContent: Boolean
        get() = title.isNotBlank() || description.isNotBlank() || imageUrl.isNotBlank()
}
