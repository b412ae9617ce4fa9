package ru.bridelio.flowchat.data

import org.json.JSONObject

data class ChatPreferencesUi(
    val chatHash: String,
    val themePreset: String,
    val wallpaperUrl: String,
) {
    companion object {
        val THEME_PRESETS = listOf(
            "classic",
            "aurora",
            "sunset",
            "ocean",
            "forest",
            "lava",
            "neon",
            "lilac",
        )

        /**
         * optString gives "" for missing keys. A blank theme becomes "classic", and names outside
         * THEME_PRESETS pass through unchanged.
         */
        fun fromJson(obj: JSONObject): ChatPreferencesUi =
            ChatPreferencesUi(
                chatHash = obj.optString("chat_hash"),
                themePreset = obj.optString("theme_preset").ifBlank { "classic" },
                wallpaperUrl = obj.optString("wallpaper_url"),
            )
    }
}
