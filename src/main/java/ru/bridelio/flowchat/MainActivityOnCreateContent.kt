/*
 * Builds the activity's Compose root by collecting proxy, theme, language, player and session
 * flows and passing them with the shared repositories into FlowChatApp, under the theme and a
 * context set to the chosen language. A change in the proxy key rebuilds the HTTP client, and
 * every repository and the push manager keyed on it is rebuilt too. The code owns two permission
 * launchers. The notification one updates notificationsEnabled and starts push delivery. The
 * call-media one answers callbacks that CallPermissionBridge hands in while this composition is
 * active. System bar styling follows the theme mode.
 */
package ru.bridelio.flowchat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AuthRepository
import ru.bridelio.flowchat.data.CallPermissionBridge
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.FlowChatNotifications
import ru.bridelio.flowchat.data.MobilePushPoller
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.QrLoginRepository
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.WebPushSubscriptionManager
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.FlowChatTheme
import ru.bridelio.flowchat.ui.withAppLanguage

@Composable
internal fun MainActivity.Content(
    appPreferences: AppPreferences,
    sessionStore: SessionStore,
    bootstrapSession: SavedSession?,
) {
    // Until the preference flow emits, the proxy counts as Disabled.
    val proxySettings by appPreferences.proxySettings.collectAsState(initial = ProxySettings.Disabled)
    // Reruns whenever the settings value changes, pushing it into FlowChatHttp's global
    // configuration.
    LaunchedEffect(proxySettings) {
        FlowChatHttp.configureProxy(proxySettings)
    }
    // A new HTTP client is built whenever the proxy configuration changes.
    val okHttpClient = remember(proxySettings.cacheKey()) {
        FlowChatHttp.newClient()
    }
    // Keyed on the client so each repository is rebuilt along with the client and never keeps an
    // old one.
    val authRepository = remember(okHttpClient) { AuthRepository(sessionStore, okHttpClient) }
    val yandexOAuthRepository = remember(okHttpClient, sessionStore) {
        YandexOAuthRepository(sessionStore, okHttpClient)
    }
    val feedRepository = remember(okHttpClient) { FeedRepository(okHttpClient) }
    val qrLoginRepository = remember(okHttpClient) { QrLoginRepository(okHttpClient) }
    val securityRepository = remember(okHttpClient) { SecurityRepository(okHttpClient) }
    val themeMode by appPreferences.themeMode.collectAsState(initial = AppThemeMode.LIGHT)
    val appLanguage by appPreferences.language.collectAsState(initial = AppLanguage.RU)
    val playerState by FeedMusicPlayer.state.collectAsState()
    // Starting from the session read before composition lets the first frame show the stored
    // session rather than null.
    val session by sessionStore.session.collectAsState(initial = bootstrapSession)
    val webPushManager = remember(okHttpClient) {
        WebPushSubscriptionManager(applicationContext, okHttpClient)
    }
    // Computed once per composition. On Android 13 and above it checks the runtime permission, and
    // below that it asks FlowChatNotifications. After that only the launcher result below changes
    // it.
    var notificationsEnabled by remember {
        mutableStateOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                FlowChatNotifications.canPost(this)
            },
        )
    }
    // A denial still counts as enabled when FlowChatNotifications.canPost says posting works. Web
    // push is registered for the current session whatever the answer, but the poller starts only
    // when notifications are enabled.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationsEnabled = granted || FlowChatNotifications.canPost(this)
        val activeSession = session
        if (activeSession != null) {
            webPushManager.ensureRegistered(activeSession)
            if (notificationsEnabled) {
                MobilePushPoller.start(this, okHttpClient, activeSession)
            }
        }
    }
    // Holds the single callback waiting for the call-media result. A second request made before
    // the result arrives overwrites it.
    val pendingCallMediaPermission = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val callMediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        // Granted only when at least one permission was asked and all of them were granted.
        val granted = results.isNotEmpty() && results.values.all { it }
        // Cleared after use so a later result never reaches a callback that was already answered.
        // For example, results of {camera=true, mic=false} give false.
        pendingCallMediaPermission.value?.invoke(granted)
        pendingCallMediaPermission.value = null
    }
    // Keyed on Unit, so the bridge is installed once when this enters composition and uninstalled
    // on dispose.
    DisposableEffect(Unit) {
        CallPermissionBridge.install { withVideo, result ->
            val required = CallPermissionBridge.permissionsForCall(withVideo).filter {
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            // Every permission the call needs already held: answer at once without showing a dialog.
            if (required.isEmpty()) {
                result(true)
            } else {
                pendingCallMediaPermission.value = result
                callMediaPermissionLauncher.launch(required.toTypedArray())
            }
        }
        onDispose {
            CallPermissionBridge.uninstall()
        }
    }
    // Keyed on the track only, so a play or pause toggle alone does not rerun it. Nothing happens
    // when there is no track, when it is paused, or below Android 13.
    LaunchedEffect(playerState.track) {
        playerState.track ?: return@LaunchedEffect
        if (!playerState.isPlaying || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return@LaunchedEffect
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Light mode gets light bars, while dark and AMOLED share dark bars. Transparent scrims let
    // content draw behind both bars.
    LaunchedEffect(themeMode) {
        val barStyle = when (themeMode) {
            AppThemeMode.LIGHT -> {
                SystemBarStyle.light(
                    scrim = android.graphics.Color.TRANSPARENT,
                    darkScrim = android.graphics.Color.TRANSPARENT,
                )
            }
            AppThemeMode.DARK, AppThemeMode.AMOLED -> {
                SystemBarStyle.dark(
                    scrim = android.graphics.Color.TRANSPARENT,
                )
            }
        }
        enableEdgeToEdge(
            statusBarStyle = barStyle,
            navigationBarStyle = barStyle,
        )
    }
    // Providing this as LocalContext makes resources inside FlowChatApp resolve in the chosen app
    // language.
    val localizedContext = withAppLanguage(language = appLanguage)
    FlowChatTheme(mode = themeMode) {
        CompositionLocalProvider(LocalContext provides localizedContext) {
            FlowChatApp(
                appPreferences = appPreferences,
                sessionStore = sessionStore,
                authRepository = authRepository,
                yandexOAuthRepository = yandexOAuthRepository,
                feedRepository = feedRepository,
                qrLoginClient = qrLoginRepository,
                securityRepository = securityRepository,
                okHttpClient = okHttpClient,
                webPushManager = webPushManager,
                session = session,
                notificationsEnabled = notificationsEnabled,
                notificationPermissionLauncher = notificationPermissionLauncher,
                onRequestPushNotifications = { prompt ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The rationale flag is false both before the first request and after the
                        // user chose not to be asked again. In the second case the system answers
                        // the launch as denied without showing a dialog.
                        val canAskAgain = shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS,
                        )
                        val denied = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        // Launches only while the permission is denied, and then only if the
                        // caller asked to prompt or no rationale is due. For example, prompt=false
                        // after one ordinary denial gives canAskAgain=true, so nothing launches.
                        // Below Android 13 the callback does nothing.
                        if (denied && (prompt || !canAskAgain)) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                },
                proxySettings = proxySettings,
                themeMode = themeMode,
                appLanguage = appLanguage,
            )
        }
    }
}
