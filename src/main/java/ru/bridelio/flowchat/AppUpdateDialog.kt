package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.AppUpdateUiState

/** Открывает диалог обновления, если его запросили и обновление уже найдено. */
internal fun openAppUpdateDialogIfNeeded(
    activity: MainActivity,
    appUpdateState: AppUpdateUiState
) {
    // The request flag stays set until an update is found, so a later call still opens the dialog.
    if (activity.openAppUpdateUi && appUpdateState.update != null) {
        AppUpdateManager.openDialog()
        // The flag is cleared after opening, so each request shows the dialog only once.
        activity.openAppUpdateUi = false
    }
}
