/*
 * Opens an authorization URL in a Custom Tab whose toolbar and navigation bar take the login
 * theme's bgStop1 and bgStop2 colors, with the page title shown.
 */
package ru.bridelio.flowchat.ui.login

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.toArgb
import ru.bridelio.flowchat.ui.theme.FlowChatLoginColors

fun openYandexOAuthInBrowser(activity: Activity, authorizeUrl: String) {
    // Compose colors are converted to ARGB ints because the Custom Tabs builder takes Android
    // color ints.
    val scheme = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(FlowChatLoginColors.bgStop1.toArgb())
        .setNavigationBarColor(FlowChatLoginColors.bgStop2.toArgb())
        .build()
    val customTabs = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(scheme)
        .setShowTitle(true)
        .build()
    customTabs.launchUrl(activity, Uri.parse(authorizeUrl))
}
