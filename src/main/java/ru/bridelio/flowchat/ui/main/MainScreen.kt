package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.PendingOpenChat
import ru.bridelio.flowchat.PendingOpenFeedPost
import ru.bridelio.flowchat.PendingOpenUsername
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ApiException
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.AvatarRepository
import ru.bridelio.flowchat.data.ChatCallManager
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FeedListCache
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.SessionsRepository
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.ui.ImmersiveChrome
import ru.bridelio.flowchat.ui.components.FlowChatImageLoaderProvider
import ru.bridelio.flowchat.ui.components.LocalReducedMotion
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/**
 * Root screen for one signed-in session. It owns the tab and overlay state, wires the feed,
 * profile and chat ViewModels, and turns external open requests (chat, post, username, shared
 * files) into navigation.
 */
@Composable
fun MainScreen(
    session: SavedSession,
    feedRepository: FeedRepository,
    sessionStore: SessionStore,
    httpClient: OkHttpClient,
    toolbarLabelsVisible: Boolean,
    onToolbarLabelsChange: (Boolean) -> Unit,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    appLanguage: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
    chatThemePreset: ChatThemePreset,
    onChatThemePresetChange: (ChatThemePreset) -> Unit,
    chatStarsEnabled: Boolean,
    onChatStarsChange: (Boolean) -> Unit,
    defaultChatWallpaperUrl: String,
    onDefaultChatWallpaperChange: (String) -> Unit,
    feedWallpaperEnabled: Boolean,
    onFeedWallpaperChange: (Boolean) -> Unit,
    chatCompactAlign: Boolean,
    onChatCompactAlignChange: (Boolean) -> Unit,
    notifyMessages: Boolean,
    onNotifyMessagesChange: (Boolean) -> Unit,
    notifyCalls: Boolean,
    onNotifyCallsChange: (Boolean) -> Unit,
    callRingtoneEnabled: Boolean,
    onCallRingtoneChange: (Boolean) -> Unit,
    doubleTapReactionEnabled: Boolean,
    onDoubleTapReactionEnabledChange: (Boolean) -> Unit,
    doubleTapReactionEmoji: String,
    onDoubleTapReactionEmojiChange: (String) -> Unit,
    chatMessageTextScale: Float,
    onChatMessageTextScaleChange: (Float) -> Unit,
    reducedMotionEnabled: Boolean,
    onReducedMotionChange: (Boolean) -> Unit,
    proxySettings: ProxySettings,
    onProxySettingsChange: (ProxySettings) -> Unit,
    privacyRepository: PrivacyRepository,
    onLogout: () -> Unit,
    onAddAccount: () -> Unit = {},
    onOpenQrScanner: () -> Unit = {},
    openChatRequest: PendingOpenChat? = null,
    onOpenChatHandled: () -> Unit = {},
    pendingSharedUris: List<Uri> = emptyList(),
    onSharedUrisHandled: () -> Unit = {},
    openUsernameRequest: PendingOpenUsername? = null,
    onOpenUsernameHandled: () -> Unit = {},
    openFeedPostRequest: PendingOpenFeedPost? = null,
    onOpenFeedPostHandled: () -> Unit = {},
) {
    val selectedTab = rememberSaveable { mutableStateOf(MainTab.Chats) }
    // Request ids are compared with this value, so a request whose requestId is 0 counts as
    // already handled.
    val lastHandledOpenChatId = rememberSaveable { mutableStateOf(0L) }
    val settingsRoute = rememberSaveable { mutableStateOf(SettingsRoute.Root) }
    val showSavedMusic = rememberSaveable { mutableStateOf(false) }
    val showBookmarks = rememberSaveable { mutableStateOf(false) }
    val authorProfileHash = rememberSaveable { mutableStateOf<String?>(null) }
    val authorProfileHeroAnim = rememberSaveable { mutableStateOf(false) }

    CompositionLocalProvider(LocalReducedMotion provides reducedMotionEnabled) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val mainSnackbar = remember { SnackbarHostState() }

        // FeedMusicPlayer is re-initialised whenever httpClient changes. Nothing is released on
        // dispose.
        DisposableEffect(httpClient) {
            FeedMusicPlayer.init(context, httpClient)
            onDispose { }
        }

        val feedListCache = remember { FeedListCache(context.applicationContext) }
        val feedVm: FeedViewModel = viewModel(
            factory = FeedViewModel.Factory(feedRepository, feedListCache, context.applicationContext)
        )
        val feedState by feedVm.state.collectAsState()
        val updateState by AppUpdateManager.state.collectAsState()
        val securityRepository = remember(httpClient) { SecurityRepository(httpClient) }
        val yandexOAuthRepository = remember(httpClient, sessionStore) { YandexOAuthRepository(sessionStore, httpClient) }
        val sessionsRepository = remember(httpClient) { SessionsRepository(httpClient) }
        val avatarRepository = remember(httpClient) { AvatarRepository(httpClient) }

        // Keyed by userId so each account gets its own ProfileViewModel instead of reusing the
        // previous account's state.
        val profileVm: ProfileViewModel = viewModel(
            key = "profile_${session.userId}",
            factory = ProfileViewModel.Factory(
                session,
                feedRepository,
                sessionStore,
                avatarRepository,
                context.applicationContext
            )
        )
        val profileState by profileVm.state.collectAsState()

        // The key includes the proxy cacheKey, so changing proxy settings yields a separate
        // ChatsViewModel built with the current httpClient.
        val chatsVm: ChatsViewModel = viewModel(
            key = "chats_${session.userId}_${proxySettings.cacheKey()}",
            factory = ChatsViewModel.Factory(session, httpClient, context.applicationContext)
        )

        val showNearby = rememberSaveable { mutableStateOf(false) }
        var nearbyPermissionRequested by rememberSaveable { mutableStateOf(false) }
        val bleController = remember { BleExperimentalController.get(context) }
        val nearbyState by bleController.uiState.collectAsState()
        val appPreferences = remember { AppPreferences(context) }
        // Until the stored value arrives the feature counts as enabled, so the effects below may
        // act on true before the real setting is known.
        val bleExperimentalEnabled by appPreferences.bleExperimentalEnabled.collectAsState(initial = true)

        // Capabilities are refreshed whatever the user chose. Nearby starts only if every
        // permission was granted and the feature is still enabled.
        val nearbyPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            bleController.refreshCapabilities()
            // Start nearby only when every requested permission was granted
            if (!result.values.all { it }) return@rememberLauncherForActivityResult
            if (bleExperimentalEnabled) {
                scope.launch {
                    bleController.start(session)
                }
            }
        }

        // Keyed on the identity fields and the flag, but the saved nearbyPermissionRequested flag
        // limits the prompt to once, even across recreation.
        LaunchedEffect(session.userHash, session.userName, session.username, bleExperimentalEnabled) {
            bleController.refreshCapabilities()
            if (bleExperimentalEnabled && !nearbyPermissionRequested) {
                nearbyPermissionRequested = true
                nearbyPermLauncher.launch(nearbyBlePermissions())
            }
        }

        LaunchedEffect(Unit) {
            bleController.refreshCapabilities()
        }

        val chatsState by chatsVm.state.collectAsState()
        val openChat = chatsState.openChat

        LaunchedEffect(chatsState.connection) {
            bleController.onServerConnectionChanged(chatsState.connection)
        }

        // The snackbar is consumed only after showSnackbar returns, which is when it is dismissed.
        // A new snackbar value cancels the pending show and restarts the effect.
        LaunchedEffect(chatsState.snackbar) {
            val snackbar = chatsState.snackbar ?: return@LaunchedEffect
            mainSnackbar.showSnackbar(snackbar.text(context))
            chatsVm.consumeSnackbar()
        }

        val callState by ChatCallManager.state.collectAsState()
        val musicState by FeedMusicPlayer.state.collectAsState()
        val immersiveDepth by ImmersiveChrome.depth.collectAsState()
        val bottomBarVisible = rememberSaveable { mutableStateOf(true) }

        // The bottom bar shows only when no overlay is up: author profile, open chat, nearby,
        // call, fullscreen music, immersive mode, feed search or composer. The bar's own
        // visibility flag must also be true.
        val showBottomBar = authorProfileHash.value == null &&
            openChat == null &&
            !showNearby.value &&
            callState == null &&
            !musicState.showFullscreen &&
            immersiveDepth == 0 &&
            !feedState.searchOpen &&
            !feedState.composer.visible &&
            bottomBarVisible.value

        LaunchedEffect(appLanguage) {
            feedVm.setAppLanguage(appLanguage)
            profileVm.setAppLanguage(appLanguage)
        }

        // Keyed on the chat list and connection so the request is retried once the target chat
        // appears in the list. An unknown chatId just waits. This effect does not mark the request
        // handled.
        LaunchedEffect(openChatRequest, chatsState.chats, chatsState.connection, chatsState.openChat) {
            val request = openChatRequest ?: return@LaunchedEffect
            if (request.requestId == lastHandledOpenChatId.value) return@LaunchedEffect
            val target = chatsState.chats.firstOrNull { it.id == request.chatId } ?: return@LaunchedEffect
            selectedTab.value = MainTab.Chats
            chatsVm.openChat(target)
        }

        // The request is marked handled only after the open chat actually matches the requested
        // id. Until then the effect above keeps retrying.
        LaunchedEffect(openChatRequest, chatsState.openChat) {
            val request = openChatRequest ?: return@LaunchedEffect
            if (chatsState.openChat?.id != request.chatId) return@LaunchedEffect
            lastHandledOpenChatId.value = request.requestId
            onOpenChatHandled()
        }

        // The picker stays up while shared URIs are pending. Picking a chat or dismissing both
        // call onSharedUrisHandled, which clears the list and removes the picker.
        if (pendingSharedUris.isNotEmpty()) {
            ExternalShareChatPicker(
                chatsVm.chatsForForward(),
                { chat ->
                    selectedTab.value = MainTab.Chats
                    chatsVm.openChat(chat)
                    // Files are queued after the chosen chat is opened.
                    chatsVm.addPendingFiles(pendingSharedUris)
                    onSharedUrisHandled()
                },
                onSharedUrisHandled
            )
        }

        // Resets the hero-animation flag when the author profile closes, so a later open not
        // routed through openAuthor starts without it.
        LaunchedEffect(authorProfileHash.value) {
            if (authorProfileHash.value == null) {
                authorProfileHeroAnim.value = false
            }
        }

        // Ids are saved before acting, so a recomposition or recreation with the same request does
        // not open the post again.
        val lastHandledOpenFeedPostId = rememberSaveable { mutableStateOf(0L) }
        LaunchedEffect(openFeedPostRequest) {
            val request = openFeedPostRequest ?: return@LaunchedEffect
            if (request.requestId == lastHandledOpenFeedPostId.value) return@LaunchedEffect
            lastHandledOpenFeedPostId.value = request.requestId
            openFeedPost(feedVm, authorProfileHash, selectedTab, request.postHash)
            onOpenFeedPostHandled()
        }

        val lastHandledOpenUsernameId = rememberSaveable { mutableStateOf(0L) }
        LaunchedEffect(openUsernameRequest) {
            val request = openUsernameRequest ?: return@LaunchedEffect
            if (request.requestId == lastHandledOpenUsernameId.value) return@LaunchedEffect
            lastHandledOpenUsernameId.value = request.requestId
            // openMention resolves asynchronously. The request is reported handled as soon as
            // resolution starts, not when it finishes.
            openMention(
                scope,
                mainSnackbar,
                context,
                chatsVm,
                feedRepository,
                selectedTab,
                authorProfileHash,
                session,
                openChat,
                feedVm,
                authorProfileHeroAnim,
                request.username,
                request.msgId
            )
            onOpenUsernameHandled()
        }

        // Leaving Feed closes its notifications panel, and leaving Chats closes any open chat.
        // chatsState.openChat is read when the tab changes and is not a key.
        LaunchedEffect(selectedTab.value) {
            if (selectedTab.value != MainTab.Feed) {
                feedVm.closeNotificationsPanel()
            }
            if (selectedTab.value != MainTab.Chats && chatsState.openChat != null) {
                chatsVm.closeChat()
            }
        }

        if (showSavedMusic.value) {
            SavedMusicSheet({ showSavedMusic.value = false }, feedRepository::loadSavedMusic)
        }

        if (showBookmarks.value) {
            BookmarksSheet(
                httpClient,
                feedRepository,
                { showBookmarks.value = false },
                { hash ->
                    showBookmarks.value = false
                    authorProfileHash.value = hash
                }
            )
        }

        // The back handler is registered only while the notifications panel is the topmost layer.
        // Otherwise back falls through to the chat, profile or call handlers.
        if (selectedTab.value == MainTab.Feed &&
            feedState.notificationsPanelOpen &&
            openChat == null &&
            authorProfileHash.value == null &&
            callState == null
        ) {
            BackHandler {
                feedVm.closeNotificationsPanel()
            }
        }

        FlowChatImageLoaderProvider(httpClient) {
            MainScaffold(
                toolbarLabelsVisible = toolbarLabelsVisible,
                openChat = openChat,
                showBottomBar = showBottomBar,
                selectedTab = selectedTab,
                settingsRoute = settingsRoute,
                authorProfileHash = authorProfileHash,
                callState = callState,
                context = context,
                chatsVm = chatsVm,
                proxySettings = proxySettings,
                feedVm = feedVm,
                showBookmarks = showBookmarks,
                showSavedMusic = showSavedMusic,
                profileState = profileState,
                scope = scope,
                bleController = bleController,
                chatsState = chatsState,
                feedState = feedState,
                updateState = updateState,
                mainSnackbar = mainSnackbar,
                nearbyState = nearbyState,
                showNearby = showNearby,
                feedRepository = feedRepository,
                httpClient = httpClient,
                feedWallpaperEnabled = feedWallpaperEnabled,
                defaultChatWallpaperUrl = defaultChatWallpaperUrl,
                session = session,
                authorProfileHeroAnim = authorProfileHeroAnim,
                bottomBarVisible = bottomBarVisible,
                appLanguage = appLanguage,
                onLanguageChange = onLanguageChange,
                onToolbarLabelsChange = onToolbarLabelsChange,
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
                chatThemePreset = chatThemePreset,
                onChatThemePresetChange = onChatThemePresetChange,
                securityRepository = securityRepository,
                yandexOAuthRepository = yandexOAuthRepository,
                sessionsRepository = sessionsRepository,
                privacyRepository = privacyRepository,
                chatStarsEnabled = chatStarsEnabled,
                onChatStarsChange = onChatStarsChange,
                onDefaultChatWallpaperChange = onDefaultChatWallpaperChange,
                onFeedWallpaperChange = onFeedWallpaperChange,
                chatCompactAlign = chatCompactAlign,
                onChatCompactAlignChange = onChatCompactAlignChange,
                notifyMessages = notifyMessages,
                onNotifyMessagesChange = onNotifyMessagesChange,
                notifyCalls = notifyCalls,
                onNotifyCallsChange = onNotifyCallsChange,
                callRingtoneEnabled = callRingtoneEnabled,
                onCallRingtoneChange = onCallRingtoneChange,
                doubleTapReactionEnabled = doubleTapReactionEnabled,
                onDoubleTapReactionEnabledChange = onDoubleTapReactionEnabledChange,
                doubleTapReactionEmoji = doubleTapReactionEmoji,
                onDoubleTapReactionEmojiChange = onDoubleTapReactionEmojiChange,
                chatMessageTextScale = chatMessageTextScale,
                onChatMessageTextScaleChange = onChatMessageTextScaleChange,
                reducedMotionEnabled = reducedMotionEnabled,
                onReducedMotionChange = onReducedMotionChange,
                onProxySettingsChange = onProxySettingsChange,
                onLogout = onLogout,
                onOpenQrScanner = onOpenQrScanner,
                profileVm = profileVm,
                onAddAccount = onAddAccount,
                onOpenAuthor = { hash ->
                    openAuthor(
                        session,
                        chatsVm,
                        openChat,
                        feedVm,
                        authorProfileHash,
                        selectedTab,
                        authorProfileHeroAnim,
                        hash
                    )
                },
                onOpenFeedPost = { postHash ->
                    openFeedPost(feedVm, authorProfileHash, selectedTab, postHash)
                },
                onOpenMention = { username ->
                    openMention(
                        scope,
                        mainSnackbar,
                        context,
                        chatsVm,
                        feedRepository,
                        selectedTab,
                        authorProfileHash,
                        session,
                        openChat,
                        feedVm,
                        authorProfileHeroAnim,
                        username
                    )
                },
            )
        }
    }
}

/**
 * From API 31, BLE scan, connect and advertise are separate runtime permissions. On older releases
 * BLE scanning needs fine location instead.
 */
private fun nearbyBlePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 31) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Opens the author profile overlay for hash. Your own hash goes to the Profile tab instead, and a
 * blank hash does nothing.
 */
internal fun openAuthor(
    session: SavedSession,
    chatsVm: ChatsViewModel,
    openChat: ChatListItemUi?,
    feedVm: FeedViewModel,
    authorProfileHash: MutableState<String?>,
    selectedTab: MutableState<MainTab>,
    authorProfileHeroAnim: MutableState<Boolean>,
    hash: String,
) {
    if (hash.isBlank()) return
    if (hash == session.userHash) {
        authorProfileHash.value = null
        chatsVm.closeChat()
        selectedTab.value = MainTab.Profile
    } else {
        // The open chat, notifications panel and search overlay are closed first so the author
        // profile is the only layer shown. Each of them would otherwise hide the bottom bar or
        // take the back press.
        if (openChat != null) {
            chatsVm.closeChat()
        }
        feedVm.closeNotificationsPanel()
        feedVm.closeSearchOverlay()
        authorProfileHash.value = hash
        authorProfileHeroAnim.value = true
    }
}

/**
 * Clears any author overlay so the post is visible on the Feed tab.
 */
private fun openFeedPost(
    feedVm: FeedViewModel,
    authorProfileHash: MutableState<String?>,
    selectedTab: MutableState<MainTab>,
    postHash: String,
) {
    authorProfileHash.value = null
    selectedTab.value = MainTab.Feed
    feedVm.openPostByHash(postHash)
}

internal fun openMention(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    chatsVm: ChatsViewModel,
    feedRepository: FeedRepository,
    selectedTab: MutableState<MainTab>,
    authorProfileHash: MutableState<String?>,
    session: SavedSession,
    openChat: ChatListItemUi?,
    feedVm: FeedViewModel,
    authorProfileHeroAnim: MutableState<Boolean>,
    username: String,
    msgId: String = "",
) {
    // Runs in the composition scope, so it is cancelled if MainScreen leaves composition before
    // the lookup returns.
    scope.launch {
        runCatching { feedRepository.resolveProfileByUsername(username) }
            .onSuccess { resolved ->
                when {
                    // Order matters: auth errors come first, then groups and bots by kind, then
                    // not_found, then any result carrying a userHash.
                    resolved.error == "auth" -> {
                        snackbarHostState.showSnackbar(context.getString(R.string.mention_auth_error))
                    }
                    resolved.kind == "group" -> {
                        selectedTab.value = MainTab.Chats
                        // A blank msgId is passed as null, meaning no specific message is
                        // targeted.
                        chatsVm.openGroupByInviteCode(username, msgId.takeIf { it.isNotBlank() })
                    }
                    resolved.kind == "bot" -> {
                        selectedTab.value = MainTab.Chats
                        chatsVm.openChatWithUser(resolved.userHash!!, true)
                    }
                    resolved.error == "not_found" -> {
                        snackbarHostState.showSnackbar(context.getString(R.string.mention_not_found))
                    }
                    !resolved.userHash.isNullOrBlank() -> {
                        // Your own profile goes straight to the Profile tab, without going through
                        // openAuthor.
                        if (resolved.isSelf) {
                            authorProfileHash.value = null
                            selectedTab.value = MainTab.Profile
                        } else {
                            openAuthor(
                                session = session,
                                chatsVm = chatsVm,
                                openChat = openChat,
                                feedVm = feedVm,
                                authorProfileHash = authorProfileHash,
                                selectedTab = selectedTab,
                                authorProfileHeroAnim = authorProfileHeroAnim,
                                hash = resolved.userHash!!
                            )
                        }
                    }
                    else -> {
                        snackbarHostState.showSnackbar(context.getString(R.string.mention_not_found))
                    }
                }
            }
            .onFailure { err ->
                val msg = (err as? ApiException)?.message ?: context.getString(R.string.mention_error)
                snackbarHostState.showSnackbar(msg)
            }
    }
}
