/*
 * Holds one contact's hash, username and several name variants, all non-null strings.
 */
package ru.bridelio.flowchat.data

data class ContactUi(
    val userHash: String,
    val username: String,
    val realName: String,
    val localFirstName: String,
    val localLastName: String,
    val displayName: String,
)
