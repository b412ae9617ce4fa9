/*
 * Builds the JSON string for a push subscribe action, carrying the user hash, endpoint and device
 * id, with both keys nested under "keys".
 */
package ru.bridelio.flowchat.data

import org.json.JSONObject

object PushSubscribeRequest {
    fun toJson(
        userHash: String,
        endpoint: String,
        p256dh: String,
        auth: String,
        deviceId: String,
        fcmToken: String?
    ): String = JSONObject()
        .put("action", "subscribe")
        .put("user_hash", userHash)
        .put("endpoint", endpoint)
        .put("device_id", deviceId)
        .put(
            "keys",
            JSONObject()
                .put("p256dh", p256dh)
                .put("auth", auth)
        )
        .apply {
            // A null or whitespace-only token leaves fcm_token out entirely; any other token is
            // sent trimmed.
            val token = fcmToken?.trim().orEmpty()
            if (token.isNotEmpty()) {
                put("fcm_token", token)
            }
        }
        .toString()
}
