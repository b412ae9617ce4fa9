/*
 * Saves the E2ePolicy by its name value in a preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.bridelio.flowchat.crypto.E2ePolicy

internal fun MutablePreferences.setE2ePolicy(policy: E2ePolicy) {
    set(KEY_E2E_POLICY, policy.name)
}
