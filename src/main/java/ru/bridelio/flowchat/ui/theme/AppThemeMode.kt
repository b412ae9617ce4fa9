/*
 * Maps stored theme-mode strings to modes; fromStorage falls back to LIGHT for null or unmatched
 * values.
 */
package ru.bridelio.flowchat.ui.theme

enum class AppThemeMode(val storageValue: String) {
    LIGHT("light"),
    DARK("dark"),
    AMOLED("amoled");

    companion object {
        fun fromStorage(value: String?): AppThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: LIGHT
    }
}
