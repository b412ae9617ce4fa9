package ru.bridelio.flowchat.ui.theme

enum class ChatThemePreset(val storageKey: String) {
    Classic("classic"),
    Aurora("aurora"),
    Sunset("sunset"),
    Ocean("ocean"),
    Forest("forest"),
    Lava("lava"),
    Neon("neon"),
    Lilac("lilac"),
    ;

    companion object {
        /**
         * The input is trimmed before an exact, case-sensitive match. Null or unknown keys fall
         * back to Classic.
         */
        fun fromStorage(value: String?): ChatThemePreset =
            entries.firstOrNull { it.storageKey == value?.trim() } ?: Classic
    }
}
