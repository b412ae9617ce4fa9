/*
 * Turns a nearby peer's username, display name and user hash into title and subtitle text, falling
 * back to a generic label.
 */
package ru.bridelio.flowchat.transport.ble

/** Профиль устройства, найденного поблизости. */
data class NearbyPeerProfile(
    val ephemeralId: String = "",
    val displayName: String = "",
    val username: String = "",
    val userHash: String = ""
) {
    val title: String
        get() {
            username.removePrefix("@").trim().takeIf { it.isNotBlank() }?.let { return it }
            if (displayName.isNotBlank() && !looksLikeDeviceId(displayName)) return displayName
            return "Пользователь FlowChat"
        }

    val subtitle: String
        get() {
            val handle = username.removePrefix("@").trim()
            return if (handle.isNotBlank()) "@$handle · Nearby" else if (userHash.isBlank()) "Nearby" else "Nearby"
        }

    val isTemporary: Boolean get() = userHash.isBlank()

    companion object {
        fun looksLikeDeviceId(value: String): Boolean {
            val t = value.trim()
            if (t.startsWith("FC-", ignoreCase = true)) return true
            // Any 6–12 letters, digits or hyphens also match, so a plain one-word name of that
            // length counts as an id.
            if (t.length !in 6..12) return false
            return t.all { it.isLetterOrDigit() || it == '-' }
        }
    }
}
