/*
 * Maps supported language tags to locales and parses stored tags back into entries.
 */
package ru.bridelio.flowchat.data

import java.util.Locale

enum class AppLanguage(val tag: String) {
    RU("ru"),
    EN("en");

    fun toLocale(): Locale = Locale.forLanguageTag(tag)

    companion object {
        fun fromTag(tag: String?): AppLanguage {
            // Root-locale lowercasing lets "EN" match EN, while a null or unknown tag falls back
            // to RU.
            val lowercased = tag?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.tag == lowercased } ?: RU
        }
    }
}
