/*
 * Holds one encrypted attachment's location, metadata, key and IV.
 */
package ru.bridelio.flowchat.data

data class ChatFileAttachment(
    val url: String,
    val name: String,
    val mime: String,
    val size: Long,
    val iv: String,
    val key: String,
    val gzip: Boolean,
)
