package ru.bridelio.flowchat.ui.main

import android.content.Context
import ru.bridelio.flowchat.data.AppPreferences

/**
 * DmFilterChoices calls this when the DM filter is set to 2.
 */
internal suspend fun disableBleExperimental(context: Context) {
    AppPreferences(context).setBleExperimentalEnabled(false)
}
