/*
 * Builds a Context whose resources resolve against a single locale taken from the language's tag.
 */
package ru.bridelio.flowchat.ui

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale
import ru.bridelio.flowchat.data.AppLanguage

fun Context.withAppLanguage(language: AppLanguage): Context {
    // Copying the configuration keeps every other setting and leaves the receiver's own resources
    // unchanged.
    val config = Configuration(resources.configuration).apply {
        setLocales(LocaleList(Locale.forLanguageTag(language.tag)))
    }
    return createConfigurationContext(config)
}
