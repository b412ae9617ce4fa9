/*
 * Lists every AppLanguage entry as a single-choice option and marks the one equal to appLanguage.
 * A new pick is reported upward, and the screen keeps no state of its own.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppLanguage

/**
 * Settings → Language: one choice per [AppLanguage]; picking one hands it to [onLanguageChange].
 */
@Composable
fun SettingsLanguageScreen(
    appLanguage: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsSectionCard(stringResource(R.string.settings_language_sub)) {
            // Any entry other than EN gets the Russian label, so a new language needs its own
            // string here. Tapping the language that is already selected does nothing, so
            // onLanguageChange fires only on a real change.
            AppLanguage.entries.forEach { language ->
                PrivacyChoice(
                    label = stringResource(
                        if (language == AppLanguage.EN) R.string.settings_language_en else R.string.settings_language_ru
                    ),
                    selected = language == appLanguage,
                    onSelect = { if (language != appLanguage) onLanguageChange(language) },
                )
            }
        }
    }
}
