/*
 * Passes the chosen language to both the feed and profile view models, then clears the pending
 * snackbar on each.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AppLanguage

internal fun applyLanguageAndClearSnackbars(
    feedVm: FeedViewModel,
    appLanguage: AppLanguage,
    profileVm: ProfileViewModel
) {
    feedVm.setAppLanguage(appLanguage)
    profileVm.setAppLanguage(appLanguage)
    feedVm.clearSnackbar()
    profileVm.clearSnackbar()
}
