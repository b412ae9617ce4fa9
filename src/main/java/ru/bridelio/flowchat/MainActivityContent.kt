/*
 * Builds the app's root Compose UI as a callable object. Each call to invoke collects preference
 * flows into state, starting from fallback values. It then runs keyed side effects for the
 * session, notifications, push, calls, deep links and app updates, and shows MainScreen when a
 * session exists or LoginScreen otherwise. Overlays are emitted after the main content and stacked
 * with zIndex or as dialogs: add-account login, QR scanner, QR confirmation, onboarding and the
 * update dialog. Setting changes go back through suspend helpers launched in one remembered
 * coroutine scope, and the collected flows then bring the new values back into composition.
 */
package ru.bridelio.flowchat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.AuthRepository
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.QrLoginRepository
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.SessionsRefreshHub
import ru.bridelio.flowchat.data.WebPushSubscriptionManager
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.AppUpdateDialog
import ru.bridelio.flowchat.ui.login.LoginScreen
import ru.bridelio.flowchat.ui.login.LoginViewModel
import ru.bridelio.flowchat.ui.main.FirstLaunchOnboarding
import ru.bridelio.flowchat.ui.main.MainScreen
import ru.bridelio.flowchat.ui.qrlogin.QrLoginConfirmDialog
import ru.bridelio.flowchat.ui.qrlogin.QrLoginNotSignedInDialog
import ru.bridelio.flowchat.ui.qrlogin.QrLoginScannerScreen
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Holds every dependency the root UI needs and is itself a composable function type, so the
 * instance can be passed wherever a content lambda is expected. The State parameters are read
 * inside invoke, so their changes recompose that body.
 */
internal class MainActivityContent(
    private val appPreferences: AppPreferences,
    private val mainActivity: MainActivity,
    private val httpClient: OkHttpClient,
    private val sessionState: State<SavedSession?>,
    private val pushSubscriptionManager: WebPushSubscriptionManager,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val authRepository: AuthRepository,
    private val yandexOAuthRepository: YandexOAuthRepository,
    private val localizedContext: Context,
    private val feedRepository: FeedRepository,
    private val sessionStore: SessionStore,
    private val notificationsAllowedState: MutableState<Boolean>,
    private val rootSnackbar: SnackbarHostState,
    private val proxySettingsState: State<ProxySettings>,
    private val themeModeState: State<AppThemeMode>,
    private val appLanguageState: State<AppLanguage>,
    private val qrLoginRepository: QrLoginRepository,
    private val securityRepository: SecurityRepository,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Each initial value applies only until its flow first emits. For example,
        // onboardingCompleted reads false in the first frames, so a signed-in user could see the
        // onboarding overlay composed until the stored value arrives.
        val toolbarLabelsVisible by appPreferences.toolbarLabelsVisible.collectAsState(initial = true)
        val reducedMotion by appPreferences.reducedMotionEnabled.collectAsState(initial = FlowChatLegacyProfile.defaultReducedMotion)
        val onboardingCompleted by appPreferences.onboardingCompleted.collectAsState(initial = false)
        val chatThemePreset by appPreferences.chatThemePreset.collectAsState(initial = ChatThemePreset.Classic)
        val chatStarsEnabled by appPreferences.chatStarsEnabled.collectAsState(initial = false)
        val defaultChatWallpaperUrl by appPreferences.defaultChatWallpaperUrl.collectAsState(initial = "")
        val feedWallpaperEnabled by appPreferences.feedWallpaperEnabled.collectAsState(initial = false)
        // Keyed on Unit, so this runs once when the content enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            syncDefaultChatWallpaper(appPreferences)
        }
        val chatCompactAlign by appPreferences.chatCompactAlign.collectAsState(initial = false)
        val notifyMessages by appPreferences.notifyMessages.collectAsState(initial = true)
        val notifyCalls by appPreferences.notifyCalls.collectAsState(initial = true)
        val callRingtoneEnabled by appPreferences.callRingtoneEnabled.collectAsState(initial = true)
        val doubleTapReactionEnabled by appPreferences.doubleTapReactionEnabled.collectAsState(initial = true)
        val doubleTapReactionEmoji by appPreferences.doubleTapReactionEmoji.collectAsState(initial = "❤️")
        val chatMessageTextScale by appPreferences.chatMessageTextScale.collectAsState(initial = 1f)
        val noiseSuppressionEnabled by appPreferences.noiseSuppressionEnabled.collectAsState(initial = true)
        // Runs again whenever the collected flag changes, including the first stored value
        // replacing the initial true.
        LaunchedEffect(noiseSuppressionEnabled) {
            updateNoiseSuppression(noiseSuppressionEnabled)
        }
        // A change to any of the three flags cancels the running call and starts a new one with
        // all three current values.
        LaunchedEffect(notifyMessages, notifyCalls, callRingtoneEnabled) {
            configureNotificationSettings(mainActivity, notifyMessages, notifyCalls, callRingtoneEnabled)
        }

        // A refused call permission shows its notice on the root snackbar.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so the collection starts once and lives as long as this composition.
            collectPermissionDenied(rootSnackbar, localizedContext)
        }
        // collectAsState without an initial value reads the flow's current value, which Compose
        // allows only for a StateFlow.
        val appUpdateState by AppUpdateManager.state.collectAsState()
        LaunchedEffect(Unit) {
            restoreAppUpdateDismissState(mainActivity)
        }
        // A nullable client slot handed to syncChatConnection; remember keeps the same
        // MutableState across recompositions but not across activity recreation.
        val sessionHttpClient = remember { mutableStateOf<OkHttpClient?>(null) }
        // Restarts when the base client is a different instance or the session value changes, such
        // as on login or logout, cancelling the previous sync.
        LaunchedEffect(httpClient, sessionState.value) {
            syncChatConnection(mainActivity, httpClient, sessionState, sessionHttpClient)
        }
        // Using both state values as keys makes a sign-in, sign-out or permission change rerun
        // push registration.
        LaunchedEffect(sessionState.value, notificationsAllowedState.value) {
            registerPushAndNotifications(
                pushSubscriptionManager,
                mainActivity,
                httpClient,
                sessionState,
                notificationsAllowedState,
            )
        }
        // Keyed only on the session, so a change to notificationsAllowedState alone does not rerun
        // this setup.
        LaunchedEffect(sessionState.value) {
            notificationSetup(
                mainActivity,
                notificationPermissionLauncher,
                httpClient,
                sessionState,
                notificationsAllowedState,
            )
        }
        LaunchedEffect(mainActivity.openAppUpdateUi, appUpdateState.update) {
            openAppUpdateDialogIfNeeded(mainActivity, appUpdateState)
        }
        val scope = rememberCoroutineScope()
        // The repository is rebuilt only when httpClient is a different instance; otherwise
        // recompositions reuse it.
        val privacyRepository = remember(httpClient) { PrivacyRepository(httpClient) }

        // Without a key this is the default view model for its store owner, shared by the
        // signed-out LoginScreen; onLogout restarts it rather than creating a new one.
        val loginViewModel: LoginViewModel = viewModel(
            factory = LoginViewModel.Factory(authRepository, yandexOAuthRepository),
        )
        var showLoginScreen by remember { mutableStateOf(false) }
        var showAddAccountScreen by remember { mutableStateOf(false) }
        var addAccountLoginKey by remember { mutableStateOf(0) }
        // rememberSaveable keeps a pending QR token across activity recreation, while the plain
        // remembered flags beside it reset to their defaults.
        var qrConfirmToken by rememberSaveable { mutableStateOf<String?>(null) }
        var qrNotAuthorizedMessage by remember { mutableStateOf(false) }

        // Both values are read during composition and used as effect keys below, so a new
        // deep-link token restarts its effect.
        val latestIntent = mainActivity.latestIntent
        val deepLinkQrToken = mainActivity.deepLinkQrToken
        // The lambda stores the token in qrConfirmToken, which shows the confirm dialog below once
        // a session exists.
        LaunchedEffect(deepLinkQrToken) {
            applyDeepLinkQrToken(
                deepLinkQrToken,
                mainActivity,
            ) { token -> qrConfirmToken = token }
        }
        // Runs again when the token or session changes; the callback shows or hides the
        // not-signed-in dialog.
        LaunchedEffect(qrConfirmToken, sessionState.value) {
            updateQrNotSignedIn(
                qrConfirmToken,
                { show -> qrNotAuthorizedMessage = show },
                sessionState,
            )
        }
        // With no latest intent the call id is null and both flags are false, so the handler below
        // gets an empty request.
        val incomingCallId = latestIntent?.getStringExtra("flowchat_incoming_call_id")
        val callAccept = latestIntent != null && latestIntent.getBooleanExtra("flowchat_call_accept", false)
        val showCallUi = latestIntent != null && latestIntent.getBooleanExtra("flowchat_show_call_ui", false)
        // The session is a key, so the same notification extras are handled again whenever the
        // session value changes.
        LaunchedEffect(sessionState.value, incomingCallId, callAccept, showCallUi) {
            handleCallFromNotification(
                callAccept,
                incomingCallId,
                mainActivity,
                rootSnackbar,
                localizedContext,
                showCallUi,
                sessionState,
            )
        }

        // The session is read again inside the branch, so requireNotNull can throw only if the
        // value changes between the two reads.
        if (sessionState.value != null) {
            // Each settings callback launches a suspend save and passes no value back; the screen
            // sees the new value only when the matching flow emits. Pending open requests from
            // mainActivity are passed in, and each handled callback resets its field to null or an
            // empty list so the request is not repeated.
            MainScreen(
                session = requireNotNull(sessionState.value),
                feedRepository = feedRepository,
                sessionStore = sessionStore,
                httpClient = httpClient,
                toolbarLabelsVisible = toolbarLabelsVisible,
                onToolbarLabelsChange = { enabled ->
                    scope.launch { saveToolbarLabelsVisible(appPreferences, enabled) }
                },
                themeMode = themeModeState.value,
                onThemeModeChange = { mode ->
                    scope.launch { saveThemeMode(appPreferences, mode) }
                },
                appLanguage = appLanguageState.value,
                onLanguageChange = { language ->
                    scope.launch { saveLanguage(appPreferences, language) }
                },
                chatThemePreset = chatThemePreset,
                onChatThemePresetChange = { preset ->
                    scope.launch { saveChatThemePreset(appPreferences, preset) }
                },
                chatStarsEnabled = chatStarsEnabled,
                onChatStarsChange = { enabled ->
                    scope.launch { saveChatStarsEnabled(appPreferences, enabled) }
                },
                defaultChatWallpaperUrl = defaultChatWallpaperUrl,
                onDefaultChatWallpaperChange = { url ->
                    scope.launch { saveDefaultChatWallpaperUrl(appPreferences, url) }
                },
                feedWallpaperEnabled = feedWallpaperEnabled,
                onFeedWallpaperChange = { enabled ->
                    scope.launch { saveFeedWallpaperEnabled(appPreferences, enabled) }
                },
                chatCompactAlign = chatCompactAlign,
                onChatCompactAlignChange = { enabled ->
                    scope.launch { saveChatCompactAlign(appPreferences, enabled) }
                },
                notifyMessages = notifyMessages,
                onNotifyMessagesChange = { enabled ->
                    scope.launch { updateNotifyMessages(appPreferences, enabled) }
                },
                notifyCalls = notifyCalls,
                onNotifyCallsChange = { enabled ->
                    scope.launch { updateNotifyCalls(appPreferences, enabled) }
                },
                callRingtoneEnabled = callRingtoneEnabled,
                onCallRingtoneChange = { enabled ->
                    scope.launch { updateCallRingtone(appPreferences, enabled) }
                },
                doubleTapReactionEnabled = doubleTapReactionEnabled,
                onDoubleTapReactionEnabledChange = { enabled ->
                    scope.launch { updateDoubleTapReaction(appPreferences, enabled) }
                },
                doubleTapReactionEmoji = doubleTapReactionEmoji,
                onDoubleTapReactionEmojiChange = { emoji ->
                    scope.launch { updateDoubleTapEmoji(appPreferences, emoji) }
                },
                chatMessageTextScale = chatMessageTextScale,
                onChatMessageTextScaleChange = { scale ->
                    scope.launch { updateChatMessageTextScale(appPreferences, scale) }
                },
                reducedMotionEnabled = reducedMotion,
                onReducedMotionChange = { enabled ->
                    scope.launch { updateReducedMotion(appPreferences, enabled) }
                },
                proxySettings = proxySettingsState.value,
                onProxySettingsChange = { settings ->
                    scope.launch { updateProxySettings(appPreferences, settings) }
                },
                privacyRepository = privacyRepository,
                onLogout = {
                    // The login screen starts over at the e-mail step, not at the used code.
                    scope.launch {
                        // Both calls run in order in one coroutine, so restart happens only after
                        // clearSession returns.
                        clearSession(mainActivity, authRepository, sessionStore)
                        loginViewModel.restart()
                    }
                },
                onAddAccount = {
                    // A new key gives the add-account login screen a fresh view model
                    addAccountLoginKey = addAccountLoginKey + 1
                    showAddAccountScreen = true
                },
                onOpenQrScanner = { showLoginScreen = true },
                openChatRequest = mainActivity.pendingOpenChat,
                onOpenChatHandled = { mainActivity.pendingOpenChat = null },
                pendingSharedUris = mainActivity.pendingSharedUris,
                onSharedUrisHandled = { mainActivity.pendingSharedUris = emptyList() },
                openUsernameRequest = mainActivity.pendingOpenUsername,
                onOpenUsernameHandled = { mainActivity.pendingOpenUsername = null },
                openFeedPostRequest = mainActivity.pendingOpenFeedPost,
                onOpenFeedPostHandled = { mainActivity.pendingOpenFeedPost = null },
            )
        } else {
            // The signed-out screen uses the shared login view model, not the add-account one.
            LoginScreen(loginViewModel)
        }

        // The add-account overlay is composed on top of whichever branch is above, with its own
        // view model.
        if (showAddAccountScreen) {
            // The key carries the counter, so the first tap uses "login_add_account_1" and the
            // second "login_add_account_2". Each attempt gets a new view model instead of the one
            // left in the store by an earlier login.
            val addAccountViewModel: LoginViewModel = viewModel(
                key = "login_add_account_$addAccountLoginKey",
                factory = LoginViewModel.Factory(authRepository, yandexOAuthRepository),
            )
            val addAccountState by addAccountViewModel.state.collectAsState()
            // Runs when loggedIn changes; the callback lets the helper hide the overlay.
            LaunchedEffect(addAccountState.loggedIn) {
                resetAddingAccountWhenLoggedIn(
                    addAccountState,
                ) { show -> showAddAccountScreen = show }
            }
            // This back handler is registered only while the overlay is composed, so back closes
            // the overlay before reaching handlers beneath it.
            BackHandler {
                showAddAccountScreen = false
            }
            // The opaque background hides the main screen beneath it, and zIndex 40 puts it above
            // earlier siblings but below the onboarding overlay at 100.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FlowChatLightColors.bg)
                    .zIndex(40f),
            ) {
                LoginScreen(addAccountViewModel)
            }
        }

        // The scanner needs a session; if the session becomes null, the scanner leaves composition
        // while showLoginScreen stays true, so it reappears when a session returns.
        if (showLoginScreen && sessionState.value != null) {
            // A scanned token closes the scanner and moves to the confirm dialog by setting
            // qrConfirmToken.
            QrLoginScannerScreen(
                onClose = { showLoginScreen = false },
                onToken = { token ->
                    showLoginScreen = false
                    qrConfirmToken = token
                },
            )
        }
        // While no session exists, the token stays stored and no confirm dialog is shown.
        qrConfirmToken?.let { token ->
            val activeSession = sessionState.value
            if (activeSession != null) {
                // Both callbacks clear the token and the not-signed-in flag. Confirm also asks for
                // a sessions refresh and shows the success snackbar in the scope.
                QrLoginConfirmDialog(
                    token = token,
                    session = activeSession,
                    qrLoginRepository = qrLoginRepository,
                    securityRepository = securityRepository,
                    onDismiss = {
                        qrConfirmToken = null
                        qrNotAuthorizedMessage = false
                    },
                    onConfirm = {
                        qrConfirmToken = null
                        qrNotAuthorizedMessage = false
                        SessionsRefreshHub.requestRefresh()
                        scope.launch {
                            showLoginSuccessSnackbar(
                                rootSnackbar,
                                localizedContext,
                            )
                        }
                    },
                )
            }
        }
        if (qrNotAuthorizedMessage) {
            QrLoginNotSignedInDialog(
                onDismiss = { qrNotAuthorizedMessage = false },
            )
        }

        // Shown only to signed-in users; it disappears once completeOnboarding stores the flag and
        // the flow emits true.
        if (sessionState.value != null && !onboardingCompleted) {
            // The overlay takes the touches over its area; none reach the tabs under it.
            Box(modifier = Modifier.fillMaxSize().zIndex(100f).pointerInput(Unit) {}) {
                // Only onFinish changes the completion flag; the battery and notification actions
                // leave the overlay in place.
                FirstLaunchOnboarding(
                    onFinish = {
                        scope.launch { completeOnboarding(appPreferences) }
                    },
                    onDisableBatteryOptimization = {
                        // Asks the system to exempt the app from battery optimizations; failures are ignored
                        runCatching {
                            // The settings action needs a package URI naming this app; runCatching
                            // discards errors such as no activity handling the intent.
                            val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                            intent.data = Uri.parse("package:" + mainActivity.packageName)
                            mainActivity.startActivity(intent)
                        }
                    },
                    onRequestNotifications = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                mainActivity,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU), so older devices and already-granted cases skip the
                            // request.
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                )
            }
        }

        // The dialog needs both the show flag and a non-null update; dismissing goes through
        // AppUpdateManager, which updates the collected state.
        if (appUpdateState.showDialog && appUpdateState.update != null) {
            AppUpdateDialog(
                state = appUpdateState,
                currentVersionName = "0.2.2",
                onDismiss = { AppUpdateManager.dismissDialog(mainActivity) },
                onDownload = {
                    scope.launch { downloadAppUpdate(mainActivity, httpClient) }
                },
                onInstall = {
                    if (!AppUpdateManager.installDownloadedApk(mainActivity)) {
                        // installDownloadedApk returning false is the only case that shows the
                        // failure snackbar; a successful start shows nothing here.
                        scope.launch {
                            showUpdateInstallFailedSnackbar(
                                rootSnackbar,
                                localizedContext,
                            )
                        }
                    }
                },
            )
        }

    }
}
