/*
 * Carries an API error with an optional code, a message and an HTTP status.
 */
package ru.bridelio.flowchat.data

class ApiException(
    val code: String?,
    override val message: String,
    val httpStatus: Int,
) : Exception(message)
