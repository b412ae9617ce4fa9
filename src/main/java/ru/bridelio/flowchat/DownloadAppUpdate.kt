/*
 * Downloads an app update through the shared update manager, using the caller's HTTP client.
 */
package ru.bridelio.flowchat

import okhttp3.OkHttpClient

import ru.bridelio.flowchat.data.AppUpdateManager

internal suspend fun downloadAppUpdate(activity: MainActivity, httpClient: OkHttpClient) {
    AppUpdateManager.downloadUpdate(activity, httpClient)
}
