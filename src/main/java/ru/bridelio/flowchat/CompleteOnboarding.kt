/*
 * Marks onboarding as finished by saving a true flag in app preferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun completeOnboarding(appPreferences: AppPreferences) {
    appPreferences.setOnboardingCompleted(true)
}
