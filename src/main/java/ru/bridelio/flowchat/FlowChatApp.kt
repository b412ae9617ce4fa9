/*
 * Builds the app's root Compose tree. FlowChatApp, an extension on MainActivity, turns plain
 * values into Compose state and passes them, with the repositories, to FlowChatAppRoot:
 * rememberUpdatedState for session, proxy, theme and language, and a remembered MutableState for
 * the notification flag. FlowChatAppRoot swaps LocalContext for the localized context and makes
 * the activity the activity-result registry owner. It then renders MainActivityContent in a
 * full-screen Box, with a snackbar host stacked over it at the bottom. One SnackbarHostState is
 * shared: MainActivityContent receives it, and a failed push registration posts a long snackbar
 * through it.
 */
package ru.bridelio.flowchat

import android.content.Context

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import okhttp3.OkHttpClient

import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AuthRepository
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.QrLoginRepository
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.WebPushSubscriptionManager
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.theme.AppThemeMode

/** Корневой контейнер с локализованным контекстом и хостом снекбаров. */
@Composable
internal fun FlowChatAppRoot(
    localizedContext: Context,
    activity: MainActivity,
    preferences: AppPreferences,
    client: OkHttpClient,
    session: State<SavedSession?>,
    manager: WebPushSubscriptionManager,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    repository: AuthRepository,
    yandexOAuthRepository: YandexOAuthRepository,
    feedRepository: FeedRepository,
    store: SessionStore,
    notificationsAllowed: MutableState<Boolean>,
    proxySettings: State<ProxySettings>,
    themeMode: State<AppThemeMode>,
    appLanguage: State<AppLanguage>,
    qrLoginRepository: QrLoginRepository,
    securityRepository: SecurityRepository
) {
    // Remembered so the queued or visible snackbar survives recomposition. The same instance goes
    // to MainActivityContent, so its messages and the push-failure message go through one host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Shown once push registration has failed; the Unit key keeps it from showing again on
    // recomposition. The text comes from the localized context.
    val pushRegistrationFailed by manager.registrationFailed.collectAsState()
    // If registrationFailed turns false again, the effect leaves composition and its coroutine,
    // suspended in showSnackbar, is cancelled. A later true starts a new effect and shows the
    // message again.
    if (pushRegistrationFailed) LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed or times out. Long keeps it on
        // screen longer than the default Short.
        snackbarHostState.showSnackbar(
            localizedContext.getString(R.string.gcm_error_snackbar),
            duration = SnackbarDuration.Long
        )
    }
    // Box stacks its children in order, so the SnackbarHost declared after the content draws on
    // top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Only the content sees these overrides. Resource and LocalContext lookups below resolve
        // against the localized context, and activity-result launchers created there register with
        // the activity's registry.
        CompositionLocalProvider(
            LocalContext provides localizedContext,
            LocalActivityResultRegistryOwner provides activity
        ) {
            // The call yields a function that the trailing () invokes at once, inside the provider
            // scope. Arguments are positional, so they must follow MainActivityContent's parameter
            // order exactly.
            MainActivityContent(
                preferences,
                activity,
                client,
                session,
                manager,
                launcher,
                repository,
                yandexOAuthRepository,
                localizedContext,
                feedRepository,
                store,
                notificationsAllowed,
                snackbarHostState,
                proxySettings,
                themeMode,
                appLanguage,
                qrLoginRepository,
                securityRepository
            )()
        }
        // Placed at the bottom centre of the full-screen Box; it draws something only while
        // snackbarHostState holds a current snackbar.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Hands the values MainActivity.Content collects to FlowChatAppRoot as the states it
 * reads, under the localized context Content provides. onRequestPushNotifications is not read:
 * the content below asks for the permission through notificationPermissionLauncher itself.
 */
@Composable
internal fun MainActivity.FlowChatApp(
    appPreferences: AppPreferences,
    sessionStore: SessionStore,
    authRepository: AuthRepository,
    yandexOAuthRepository: YandexOAuthRepository,
    feedRepository: FeedRepository,
    qrLoginClient: QrLoginRepository,
    securityRepository: SecurityRepository,
    okHttpClient: OkHttpClient,
    webPushManager: WebPushSubscriptionManager,
    session: SavedSession?,
    notificationsEnabled: Boolean,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onRequestPushNotifications: (Boolean) -> Unit,
    proxySettings: ProxySettings,
    themeMode: AppThemeMode,
    appLanguage: AppLanguage,
) {
    // The content also writes this flag (notificationSetup); a new permission result from Content
    // overrides it.
    val notificationsAllowed = remember { mutableStateOf(notificationsEnabled) }
    // Keyed on notificationsEnabled, so it restarts only when Content passes a different value.
    // For example, a change from false to true sets the flag to true even if notificationSetup
    // wrote false in the meantime; passing the same value again does nothing.
    LaunchedEffect(notificationsEnabled) {
        // This also runs once after the first composition, writing back the initial value.
        notificationsAllowed.value = notificationsEnabled
    }
    // LocalContext.current is read here, under the localized context Content provides.
    // rememberUpdatedState yields stable State objects whose values track each recomposition, so
    // readers deeper down always see the latest session, proxy, theme and language.
    FlowChatAppRoot(
        localizedContext = LocalContext.current,
        activity = this,
        preferences = appPreferences,
        client = okHttpClient,
        session = rememberUpdatedState(session),
        manager = webPushManager,
        launcher = notificationPermissionLauncher,
        repository = authRepository,
        yandexOAuthRepository = yandexOAuthRepository,
        feedRepository = feedRepository,
        store = sessionStore,
        notificationsAllowed = notificationsAllowed,
        proxySettings = rememberUpdatedState(proxySettings),
        themeMode = rememberUpdatedState(themeMode),
        appLanguage = rememberUpdatedState(appLanguage),
        qrLoginRepository = qrLoginClient,
        securityRepository = securityRepository,
    )
}
