/*
 * Display record for a DM request, where only id and fromUserHash must be supplied.
 */
package ru.bridelio.flowchat.data

data class DmRequestUi(
    val id: Int,
    val fromUserHash: String,
    val preview: String = "",
    val username: String = "",
    val name: String = "",
    val avatarUrl: String = "",
    val avatarColor: String = "#7c3aed",
)
