/*
 * Pairs the encoded public point and the auth secret of a push subscription.
 */
package ru.bridelio.flowchat.data

data class PushSubscriptionKeys(
    val p256dh: String,
    val auth: String
)
