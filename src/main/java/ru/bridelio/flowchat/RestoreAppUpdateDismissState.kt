/*
 * Restores the update manager's saved dismiss state using the activity.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppUpdateManager

internal fun restoreAppUpdateDismissState(activity: MainActivity) {
    AppUpdateManager.restoreDismissState(activity)
}
