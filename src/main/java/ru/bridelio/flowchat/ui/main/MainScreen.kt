/*
 * Builds the signed-in screen: it creates the feed, profile and chats view models and the
 * repositories they need, keeps the navigation state, and draws the tab frame. The navigation
 * state lives in saveable MutableState holders: the tab, the settings route, the author profile
 * hash and the sheet and nearby flags. These holders are passed down as they are, so MainScaffold,
 * the header callbacks and openAuthor, openFeedPost and openMention all write the same state
 * instead of returning results. Requests from outside the screen (open a chat, a post or a
 * username, or share files) are one-shot commands. Each is acted on once per request id and then
 * acknowledged through its handled callback. MainScaffold stacks every layer in one Box, where
 * each later child draws over the earlier ones: tab body, author profile, header, nearby chat,
 * player, create button, bottom bar, snackbar and call.
 */
package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.LocalDensity
import ru.bridelio.flowchat.data.CallUiState
import ru.bridelio.flowchat.transport.ble.NearbyPeerProfile
import ru.bridelio.flowchat.transport.ble.NearbyUiState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import ru.bridelio.flowchat.data.AppUpdateInfo
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.AppUpdateUiState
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
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.ui.ImmersiveChrome
import ru.bridelio.flowchat.ui.components.FlowChatDropdownMenu
import ru.bridelio.flowchat.ui.components.FlowChatDropdownMenuItem
import ru.bridelio.flowchat.ui.components.FlowChatImageLoaderProvider
import ru.bridelio.flowchat.ui.components.LocalReducedMotion
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.flowChatFloatingSurface
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Composes the whole signed-in UI for one session. Settings values arrive from the caller with
 * their change callbacks and are never stored here, only forwarded to MainScaffold, so a setting
 * changes on screen only after the caller sends back the new value. The saveable holders are
 * created outside the CompositionLocalProvider and survive recreation. The view models come from
 * the enclosing ViewModelStoreOwner, so they outlive this composable. The open*Request parameters
 * are acted on at most once per request id, while pendingSharedUris is shown until
 * onSharedUrisHandled is called.
 */
@Composable
internal fun MainScreen(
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
    // Starts on Chats. MainScaffold reads this as its tab. The bottom bar, the header shortcuts
    // and the open* helpers write it, and the effect keyed on it closes whatever the new tab
    // hides.
    val selectedTab = rememberSaveable { mutableStateOf(MainTab.Chats) }
    // Id of the last openChatRequest already acknowledged. It starts at 0, so a request whose id
    // is 0 counts as handled from the start. It is saved so that a request still present after
    // recreation does not reopen its chat.
    val lastHandledOpenChatId = rememberSaveable { mutableStateOf(0L) }
    // Root means the settings list. The route is kept while other tabs are shown, so going back to
    // Settings returns to the same page. It resets to Root only through back, the header arrow, or
    // tapping the Settings tab while it is already selected.
    val settingsRoute = rememberSaveable { mutableStateOf(SettingsRoute.Root) }
    // Opened from the profile menu in MainScaffold. The sheet's dismiss callback clears the flag
    // again.
    val showSavedMusic = rememberSaveable { mutableStateOf(false) }
    // Cleared both on dismiss and when an author is picked in the sheet. A pick also sets
    // authorProfileHash, which swaps the sheet for that author's profile in one step.
    val showBookmarks = rememberSaveable { mutableStateOf(false) }
    // Hash of the author whose profile covers the current tab, or null when no profile is shown.
    // While it is set, both showTopBar and showBottomBar are false.
    val authorProfileHash = rememberSaveable { mutableStateOf<String?>(null) }
    // Set true only by openAuthor. The effect keyed on authorProfileHash clears it whenever the
    // profile closes, so a profile later opened by setting only the hash starts without the
    // animation.
    val authorProfileHeroAnim = rememberSaveable { mutableStateOf(false) }

    // Composables below that read LocalReducedMotion get the current setting from here, so
    // toggling it recomposes them without passing the flag through every call.
    CompositionLocalProvider(LocalReducedMotion provides reducedMotionEnabled) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // One host is shared by the chats model's messages, mention lookup results and the
        // settings screens. MainSnackbarHost draws it above the bottom bar, and
        // applyLanguageAndClearSnackbars clears it when the language changes.
        val mainSnackbar = remember { SnackbarHostState() }

        // Keyed on the client instance, so the music player is initialised again only when a
        // different OkHttpClient arrives. The dispose block is empty, so nothing is torn down
        // here.
        DisposableEffect(httpClient) {
            FeedMusicPlayer.init(context, httpClient)
            onDispose { }
        }

        // Built with the application context and plain remember, so it is made once per
        // composition and holds no reference to the activity.
        val feedListCache = remember { FeedListCache(context.applicationContext) }
        // Unlike the profile and chats models, this one has no key, so it is not rebuilt when the
        // session or proxy changes.
        val feedVm: FeedViewModel = viewModel(
            factory = FeedViewModel.Factory(feedRepository, feedListCache, context.applicationContext)
        )
        val feedState by feedVm.state.collectAsState()
        val updateState by AppUpdateManager.state.collectAsState()
        // These repositories are keyed on the client: the same instance keeps them across
        // recompositions, and a new instance builds new ones. The OAuth repository below is also
        // rebuilt when the session store changes.
        val securityRepository = remember(httpClient) { SecurityRepository(httpClient) }
        val yandexOAuthRepository = remember(httpClient, sessionStore) { YandexOAuthRepository(sessionStore, httpClient) }
        val sessionsRepository = remember(httpClient) { SessionsRepository(httpClient) }
        val avatarRepository = remember(httpClient) { AvatarRepository(httpClient) }

        // Keyed by user id, so each account gets its own profile model instead of showing the
        // previous account's state. For example, user 42 uses the key profile_42.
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

        // The key combines user id and proxy cache key. Changing the proxy therefore yields a
        // different key and a new ChatsViewModel built with the current httpClient, while
        // returning to an earlier key finds that earlier model again in the store.
        val chatsVm: ChatsViewModel = viewModel(
            key = "chats_${session.userId}_${proxySettings.cacheKey()}",
            factory = ChatsViewModel.Factory(session, httpClient, context.applicationContext)
        )

        // While true, the nearby chat covers the tabs and both bars are hidden. Back or the
        // screen's close action clears it.
        val showNearby = rememberSaveable { mutableStateOf(false) }
        // Saved so that the permission dialog is launched at most once for this saved state, even
        // though the effect that launches it reruns whenever the identity fields or the setting
        // change.
        var nearbyPermissionRequested by rememberSaveable { mutableStateOf(false) }
        val bleController = remember { BleExperimentalController.get(context) }
        val nearbyState by bleController.uiState.collectAsState()
        val appPreferences = remember { AppPreferences(context) }
        // Until the stored value arrives the feature counts as disabled, so the effects below act
        // only on the stored setting.
        val bleExperimentalEnabled by appPreferences.bleExperimentalEnabled.collectAsState(initial = false)

        // The result callback first refreshes capabilities whether or not anything was granted, so
        // a denial still updates what the controller reports. A result that comes back empty, for
        // example when the dialog was dismissed, is treated like a denial.
        val nearbyPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            bleController.refreshCapabilities()
            // Start nearby only when every requested permission was granted
            if (result.isEmpty() || !result.values.all { it }) return@rememberLauncherForActivityResult
            // The setting is read when the result arrives. If it was switched off while the dialog
            // was open, nearby is not started.
            if (bleExperimentalEnabled) {
                // Runs in the composition's coroutine scope, which is cancelled when MainScreen
                // leaves the composition.
                scope.launch {
                    enableNearbyWithSession(bleController, session)
                }
            }
        }

        // Reruns when the signed-in identity or the experimental setting changes. The flag is
        // written before launch, so a rerun while the dialog is still up does not stack a second
        // request. With the setting off, only the capability refresh happens.
        LaunchedEffect(session.userHash, session.userName, session.username, bleExperimentalEnabled) {
            bleController.refreshCapabilities()
            if (bleExperimentalEnabled && !nearbyPermissionRequested) {
                nearbyPermissionRequested = true
                nearbyPermLauncher.launch(nearbyBlePermissions())
            }
        }

        // Keyed on Unit, so it runs once when MainScreen enters the composition, whatever the
        // setting.
        LaunchedEffect(Unit) {
            bleController.refreshCapabilities()
        }

        val chatsState by chatsVm.state.collectAsState()
        // Null while the chat list is shown. When non-null, the Chats tab shows the room, both
        // bars are hidden, and back closes the chat.
        val openChat = chatsState.openChat

        // Advertises internet availability over BLE only while the socket is Connected.
        // Connecting, Disconnected and Error all advertise false.
        LaunchedEffect(chatsState.connection) {
            bleController.setInternetAdvertised(chatsState.connection == WsConnectionState.Connected)
        }

        // showSnackbar suspends until the message is dismissed or times out, and only then is it
        // consumed. If a different snackbar value arrives first, the effect restarts and the
        // pending wait is cancelled.
        LaunchedEffect(chatsState.snackbar) {
            val snackbar = chatsState.snackbar ?: return@LaunchedEffect
            mainSnackbar.showSnackbar(snackbar.message)
            chatsVm.consumeSnackbar()
        }

        val callState by ChatCallManager.state.collectAsState()
        val musicState by FeedMusicPlayer.state.collectAsState()
        // Depth of nested immersive screens. Any value other than 0 hides the bottom bar.
        val immersiveDepth by ImmersiveChrome.depth.collectAsState()
        // Written by the feed through onChromeVisibility. It is saved, so the last value the feed
        // reported survives recreation.
        val bottomBarVisible = rememberSaveable { mutableStateOf(true) }

        // The bottom bar shows only when nothing covers the tabs. Any single cover hides it: an
        // author profile, an open chat, the nearby chat, a call, the fullscreen player, an
        // immersive screen, feed search, the composer, or the feed hiding its chrome. For example,
        // an incoming call on the Feed tab makes callState non-null and removes the bar.
        val showBottomBar = authorProfileHash.value == null &&
            openChat == null &&
            !showNearby.value &&
            callState == null &&
            !musicState.showFullscreen &&
            immersiveDepth == 0 &&
            !feedState.searchOpen &&
            !feedState.composer.visible &&
            bottomBarVisible.value

        // Runs on first composition and after every change, handing the language to both the feed
        // and the profile models.
        LaunchedEffect(appLanguage) {
            feedVm.setAppLanguage(appLanguage)
            profileVm.setAppLanguage(appLanguage)
        }

        // Also keyed on the chat list, the connection and the open chat. This lets a request that
        // arrives before its chat is loaded wait, because each list update repeats the lookup
        // until a chat with the requested hash appears. Nothing is acknowledged here; the next
        // effect does that once the chat is actually open.
        LaunchedEffect(openChatRequest, chatsState.chats, chatsState.connection, chatsState.openChat) {
            val request = openChatRequest ?: return@LaunchedEffect
            if (request.id == lastHandledOpenChatId.value) return@LaunchedEffect
            val target = chatsState.chats.firstOrNull { it.chatHash == request.hash } ?: return@LaunchedEffect
            selectedTab.value = MainTab.Chats
            chatsVm.openChat(target)
        }

        // Acknowledges only when the open chat's hash matches the request. The id is recorded
        // before onOpenChatHandled, so the effect above skips the same request if the caller has
        // not cleared it yet.
        LaunchedEffect(openChatRequest, chatsState.openChat) {
            val request = openChatRequest ?: return@LaunchedEffect
            if (chatsState.openChat?.chatHash != request.hash) return@LaunchedEffect
            lastHandledOpenChatId.value = request.id
            onOpenChatHandled()
        }

        // While shared files are pending, the picker stays on screen. Picking a chat switches to
        // Chats, opens it, hands the URIs to addPendingFiles and then acknowledges. Dismissing
        // only acknowledges, so the files are dropped.
        if (pendingSharedUris.isNotEmpty()) {
            ExternalShareChatPicker(
                chatsVm.chatsForForward(),
                { chat ->
                    selectedTab.value = MainTab.Chats
                    chatsVm.openChat(chat)
                    chatsVm.addPendingFiles(pendingSharedUris)
                    onSharedUrisHandled()
                },
                onSharedUrisHandled
            )
        }

        // Shown while the chats state asks for it. Closing and creating both go back to the chats
        // model, which clears the flag.
        if (chatsState.showCreateGroupDialog) {
            CreateGroupDialog(chatsState.creatingGroup, chatsVm::closeCreateGroupDialog, chatsVm::createGroup)
        }

        // A forward picked in a chat shows the chat picker, which also shares the text and photos out.
        val forwarded = chatsState.forwardMessages
        if (forwarded.isNotEmpty()) {
            // The share text puts one forwarded message per line, using each message's content
            // text or its plain text when that is blank. sharePhotos pairs every photo URL with
            // its message hash; for example, two messages with 1 and 2 photos give three pairs.
            // Dismissing and finishing an external share both close the picker.
            ChatForwardScreen(
                chats = chatsVm.chatsForForward(),
                currentChatHash = openChat?.chatHash,
                shareText = forwarded.joinToString("\n") { it.content.text.ifBlank { it.text } },
                shareChatHash = openChat?.chatHash.orEmpty(),
                sharePhotos = forwarded.flatMap { m -> m.content.photos.map { url -> url to m.messageHash } },
                onDismiss = chatsVm::closeForwardPicker,
                onExternalShareDone = chatsVm::closeForwardPicker,
                onPickChat = chatsVm::forwardToChat,
                onSendToMany = chatsVm::forwardToChats,
            )
        }

        // Keyed on the hash, so it runs on every open, close and change of author. Only closing
        // clears the animation flag.
        LaunchedEffect(authorProfileHash.value) {
            if (authorProfileHash.value == null) {
                authorProfileHeroAnim.value = false
            }
        }

        // Same once-per-id guard as for chats. Here the id is recorded before acting, because
        // opening a post does not wait for any data to load.
        val lastHandledOpenFeedPostId = rememberSaveable { mutableStateOf(0L) }
        LaunchedEffect(openFeedPostRequest) {
            val request = openFeedPostRequest ?: return@LaunchedEffect
            if (request.id == lastHandledOpenFeedPostId.value) return@LaunchedEffect
            lastHandledOpenFeedPostId.value = request.id
            // If the tab was Chats, the switch to Feed also triggers the effect keyed on
            // selectedTab, which closes any open chat.
            openFeedPost(feedVm, authorProfileHash, selectedTab, request.postHash)
            onOpenFeedPostHandled()
        }

        // Same once-per-id guard for username links. The openChat passed below is the one open
        // when the request arrives.
        val lastHandledOpenUsernameId = rememberSaveable { mutableStateOf(0L) }
        LaunchedEffect(openUsernameRequest) {
            val request = openUsernameRequest ?: return@LaunchedEffect
            if (request.id == lastHandledOpenUsernameId.value) return@LaunchedEffect
            lastHandledOpenUsernameId.value = request.id
            // This only launches the lookup. The server answer is handled later inside
            // openMention, so results and errors appear as snackbars or navigation afterwards.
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
            // Acknowledged right after the lookup starts, not after it completes, so a failed
            // lookup is not retried for the same request.
            onOpenUsernameHandled()
        }

        // Leaving Feed closes the notifications panel, and leaving Chats closes any open chat, so
        // each tab shows its top level when selected again. Selecting Chats closes nothing here.
        LaunchedEffect(selectedTab.value) {
            if (selectedTab.value != MainTab.Feed) {
                feedVm.closeNotificationsPanel()
            }
            if (selectedTab.value != MainTab.Chats && chatsState.openChat != null) {
                chatsVm.closeChat()
            }
        }

        // The sheet loads its list through the repository method passed in and clears the flag on
        // dismiss.
        if (showSavedMusic.value) {
            SavedMusicSheet({ showSavedMusic.value = false }, feedRepository::loadSavedMusic)
        }

        // Both callbacks clear the sheet flag. The second also opens the picked author's profile
        // over the current tab, without the hero animation.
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

        // Back closes the panel only when it is the top layer: on the Feed tab with no chat,
        // author profile or call above it. When several back handlers are enabled, the one
        // composed last receives the press, so enabled handlers inside MainScaffold win over this
        // one.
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

        // Everything inside the scaffold loads images through a loader built on this same client.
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
 * Android 12 (API 31) added the runtime Bluetooth scan, connect and advertise permissions. Earlier
 * versions require fine location for BLE scanning, so only that one permission is requested there.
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
 * Routes a tap on a user. A blank hash does nothing. The session's own hash closes any author
 * profile and the open chat, then selects the Profile tab. Any other hash closes an open chat, the
 * notifications panel and search, then covers the current tab with that author's profile and turns
 * on the hero animation; the selected tab itself stays as it was.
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
    // The comparison is against the signed-in user's hash, so a link to yourself lands on your own
    // tab instead of an author page.
    if (hash == session.userHash) {
        authorProfileHash.value = null
        chatsVm.closeChat()
        selectedTab.value = MainTab.Profile
    } else {
        // Closing the chat first matters because an open chat hides the header and keeps its own
        // back handler.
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
 * Closes any author profile first, since it would cover the feed, then selects Feed and asks the
 * feed model to open the post by its hash. If Feed was already selected, only the profile closes
 * and the post opens.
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

/**
 * Resolves a username on the server in the given scope and takes the first matching case. An auth
 * error shows a snackbar. A group is opened by invite code. A bot opens as a chat. not_found shows
 * a snackbar. A non-blank user hash opens a profile. Anything else counts as not found. Errors are
 * checked before kinds, so an auth failure never navigates. Any thrown error ends in a snackbar.
 */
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
    scope.launch {
        runCatching { feedRepository.resolveProfileByUsername(username) }
            .onSuccess { resolved ->
                when {
                    resolved.error == "auth" -> {
                        snackbarHostState.showSnackbar(context.getString(R.string.mention_auth_error))
                    }
                    // The username itself is passed as the invite code, and a blank msgId becomes
                    // null so that no particular message is targeted.
                    resolved.kind == "group" -> {
                        selectedTab.value = MainTab.Chats
                        chatsVm.openGroupByInviteCode(username, msgId.takeIf { it.isNotBlank() })
                    }
                    // A bot opens straight into a chat on the Chats tab instead of showing a
                    // profile.
                    resolved.kind == "bot" -> {
                        selectedTab.value = MainTab.Chats
                        chatsVm.openChatWithUser(resolved.userHash!!, true)
                    }
                    resolved.error == "not_found" -> {
                        snackbarHostState.showSnackbar(context.getString(R.string.mention_not_found))
                    }
                    // Any other answer with a hash is a person. The server's isSelf flag, rather
                    // than a hash comparison, sends the user to their own Profile tab; other
                    // hashes go through openAuthor with the openChat captured when the mention was
                    // tapped.
                    !resolved.userHash.isNullOrBlank() -> {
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
                // An ApiException shows its own message. Any other failure, or an ApiException
                // with a null message, shows the generic mention error instead.
                snackbarHostState.showSnackbar(msg)
            }
    }
}

// Header bar of the main screen; its content depends on the selected tab.
@Composable
fun MainTopBar(
    tab: MainTab,
    route: SettingsRoute,
    state: WsConnectionState,
    isSyncing: Boolean,
    isPublishing: Boolean,
    updateState: AppUpdateUiState = AppUpdateUiState(),
    onBannerClick: () -> Unit = {},
    onBannerButtonClick: () -> Unit = {},
    onMenuOption1: () -> Unit = {},
    onMenuOption2: () -> Unit = {},
    proxySettings: ProxySettings = ProxySettings.Disabled,
    onProxyClick: () -> Unit = {},
    unreadCount: Int,
    hasFeedAlerts: Boolean,
    onNotificationsClick: () -> Unit,
    searchEnabled: Boolean,
    onSearchClick: () -> Unit,
    onFeedActionClick: () -> Unit = {},
    onSettingsBackClick: () -> Unit,
    onProfileAction1: () -> Unit,
    onProfileAction2: () -> Unit,
    onChatsOpenFavorites: () -> Unit = {},
    onChatsCreateGroup: () -> Unit = {},
) {
    // Requires both the flag and the update info, so the update!! in the Feed branch below cannot
    // throw while the banner is shown.
    val showUpdateBanner = updateState.showBanner && updateState.update != null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .flowChatFloatingSurface(shape = RectangleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 52 dp row plus the status bar inset is exactly the top padding MainScaffold gives
        // each tab body, so changing this height means changing that value too.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            when (tab) {
                MainTab.Chats -> {
                    // The title is the update banner, the cached-data notice, a connection status
                    // or the brand, picked in that order by chatsHeaderTitle.
                    val titleText = chatsHeaderTitle(
                        state,
                        isSyncing,
                        updateState.update,
                        showUpdateBanner
                    )
                    // For example, Connected but still showing cached data gives a plain muted
                    // title, while Connected with nothing pending gives the accent brand title.
                    val usePlainTitle = showUpdateBanner ||
                        isSyncing ||
                        state != WsConnectionState.Connected
                    // Limited to 72% of the width so that the title and proxy icon leave room for
                    // the update button and the menu button aligned at the end.
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth(0.72f),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (usePlainTitle) {
                            // The banner wins over any status, and syncing is checked before
                            // Error. So syncing while in Error shows muted text, and only Error
                            // without syncing turns red.
                            val titleColor = when {
                                showUpdateBanner -> FlowChatLightColors.primary
                                isSyncing || state == WsConnectionState.Connecting ||
                                    state == WsConnectionState.Disconnected -> FlowChatLightColors.textMuted
                                state == WsConnectionState.Error -> Color(0xFFEF4444)
                                else -> FlowChatLightColors.textDark
                            }
                            HeaderPlainTitle(
                                title = titleText,
                                modifier = if (showUpdateBanner) Modifier.clickable(onClick = onBannerClick) else Modifier,
                                size = if (showUpdateBanner) 16.sp else 20.sp,
                                color = titleColor
                            )
                        } else {
                            HeaderGradientTitle(
                                title = titleText,
                                size = 20.sp
                            )
                        }
                        // Shown only when a proxy is configured. Tapping it opens the proxy
                        // settings route, as wired by MainScaffold.
                        if (proxySettings.isConfigured()) {
                            IconButton(
                                onClick = onProxyClick,
                                modifier = Modifier.size(30.dp)
                            ) {
                                Box(
                                    modifier = Modifier.size(26.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Drawn first, so the red dot sits behind the route icon at
                                    // the centre of the 26 dp box.
                                    Box(
                                        modifier = Modifier
                                            .size(7.dp)
                                            .background(HeaderRed, CircleShape)
                                    )
                                    Icon(
                                        Icons.Default.Route,
                                        contentDescription = stringResource(R.string.proxy_settings_title),
                                        tint = FlowChatLightColors.textDark,
                                        modifier = Modifier.size(19.dp)
                                    )
                                }
                            }
                        }
                    }
                    // The 44 dp end padding places the button just left of the menu button, which
                    // shares the same end alignment.
                    if (showUpdateBanner) {
                        TextButton(
                            onClick = onBannerButtonClick,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 44.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.app_update_update),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    // Plain remember, so the menu is closed again after recreation. The holder is
                    // also passed to ChatsHeaderMenuEntries so those entries can close the menu
                    // themselves.
                    val chatsHeaderMenuOpen = remember { mutableStateOf(false) }
                    var expanded by chatsHeaderMenuOpen
                    Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                        IconButton(onClick = { expanded = true }) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.common_more),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                        FlowChatDropdownMenu(
                            expanded,
                            { expanded = false }
                        ) {
                            ChatsHeaderMenuEntries(onChatsOpenFavorites, onChatsCreateGroup, chatsHeaderMenuOpen)
                            HorizontalDivider()
                            // Each item closes the menu before running its action, so the action's
                            // own UI does not open under a still-expanded menu.
                            FlowChatDropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_find_by_email)) },
                                onClick = {
                                    expanded = false
                                    onMenuOption1()
                                },
                                leadingIcon = { Icon(Icons.Default.AlternateEmail, contentDescription = null, tint = FlowChatLightColors.textMuted) }
                            )
                            HorizontalDivider()
                            FlowChatDropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_delete_all_chats)) },
                                onClick = {
                                    expanded = false
                                    onMenuOption2()
                                },
                                leadingIcon = { Icon(Icons.Default.DeleteSweep, contentDescription = null, tint = FlowChatLightColors.textMuted) }
                            )
                        }
                    }
                }
                // The bell and the action button sit at the start, the title in the centre and
                // search at the end. MainScaffold fills hasFeedAlerts with whether the
                // notifications panel is open, and that value is what the bell gets as panelOpen.
                MainTab.Feed -> {
                    Row(
                        modifier = Modifier.align(Alignment.CenterStart),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FeedNotificationIconButton(
                            count = unreadCount,
                            panelOpen = hasFeedAlerts,
                            onClick = onNotificationsClick
                        )
                        // MainScaffold binds this callback to opening the post composer.
                        IconButton(
                            onClick = onFeedActionClick,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.common_more),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                    // Publishing wins over the update banner, which wins over the plain tab title.
                    val feedTitle = when {
                        isPublishing -> stringResource(R.string.feed_publishing)
                        showUpdateBanner -> stringResource(R.string.app_update_banner, updateState.update!!.versionName)
                        else -> stringResource(R.string.tab_feed)
                    }
                    // Colour and click follow showUpdateBanner, while the text follows
                    // isPublishing. So publishing while an update is pending shows the publishing
                    // text in the accent colour, and tapping it still opens the update dialog.
                    if (isPublishing || showUpdateBanner) {
                        val titleModifier = Modifier
                            .align(Alignment.Center)
                            .then(if (showUpdateBanner) Modifier.clickable(onClick = onBannerClick) else Modifier)
                        HeaderPlainTitle(
                            title = feedTitle,
                            modifier = titleModifier,
                            size = 17.sp,
                            color = if (showUpdateBanner) FlowChatLightColors.primary else FlowChatLightColors.textMuted
                        )
                    } else {
                        HeaderGradientTitle(
                            title = feedTitle,
                            modifier = Modifier.align(Alignment.Center),
                            size = 20.sp
                        )
                    }
                    FeedSearchIconButton(
                        open = searchEnabled,
                        onClick = onSearchClick,
                        modifier = Modifier.align(Alignment.CenterEnd)
                    )
                }
                // Nested routes show a back arrow with the route's title; the Root route shows
                // only the settings title.
                MainTab.Settings -> {
                    if (route != SettingsRoute.Root) {
                        Row(
                            modifier = Modifier.align(Alignment.CenterStart),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(onClick = onSettingsBackClick) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = stringResource(R.string.common_back),
                                    tint = FlowChatLightColors.textDark,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                            HeaderPlainTitle(
                                title = settingsRouteTitle(route)
                            )
                        }
                    } else {
                        HeaderPlainTitle(
                            title = stringResource(R.string.settings_title),
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 8.dp)
                        )
                    }
                }
                // The title takes weight 1, which pushes the help and menu buttons to the end.
                // MainScaffold binds them to the account switcher and the profile dropdown.
                MainTab.Profile -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        HeaderGradientTitle(
                            title = stringResource(R.string.tab_profile),
                            size = 22.sp,
                            letterSpacing = (-0.2).sp,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(
                            onClick = onProfileAction1,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.HelpOutline,
                                contentDescription = stringResource(R.string.common_help),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(21.dp)
                            )
                        }
                        IconButton(
                            onClick = onProfileAction2,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.common_more),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Red dot behind the proxy shortcut in the Chats header. */
private val HeaderRed = Color(0xFFEF4444)

/** Title of a nested settings route in the header. */
@Composable
private fun settingsRouteTitle(route: SettingsRoute): String = stringResource(
    when (route) {
        // Every route maps to a string. MainScaffold also uses this function to title the
        // placeholder shown for a route without a screen of its own, such as NearbyChat.
        SettingsRoute.Root -> R.string.settings_title
        SettingsRoute.Bots -> R.string.settings_section_bots
        SettingsRoute.Language -> R.string.settings_section_language
        SettingsRoute.Chats -> R.string.settings_section_chats
        SettingsRoute.Appearance -> R.string.settings_section_appearance
        SettingsRoute.Security -> R.string.settings_section_security
        SettingsRoute.Privacy -> R.string.settings_section_privacy
        SettingsRoute.Notifications -> R.string.settings_section_notifications
        SettingsRoute.Calls -> R.string.settings_section_calls
        SettingsRoute.Premium -> R.string.settings_section_premium
        SettingsRoute.Cache -> R.string.settings_section_cache
        SettingsRoute.About -> R.string.settings_section_about
        SettingsRoute.Proxy -> R.string.settings_section_proxy
        SettingsRoute.Debug -> R.string.settings_section_debug
        SettingsRoute.Nearby -> R.string.nearby_title
        SettingsRoute.NearbyChat -> R.string.nearby_chat_title
    }
)

/**
 * The tab frame of [MainScreen]: the header, the selected tab's body, the bottom bar and the
 * overlays drawn over all of them (shared-file picker, call, fullscreen player). Every value comes
 * from MainScreen; the tab and route holders are written here.
 */
@Composable
private fun MainScaffold(
    toolbarLabelsVisible: Boolean,
    openChat: ChatListItemUi?,
    showBottomBar: Boolean,
    selectedTab: MutableState<MainTab>,
    settingsRoute: MutableState<SettingsRoute>,
    authorProfileHash: MutableState<String?>,
    callState: CallUiState?,
    context: Context,
    chatsVm: ChatsViewModel,
    proxySettings: ProxySettings,
    feedVm: FeedViewModel,
    showBookmarks: MutableState<Boolean>,
    showSavedMusic: MutableState<Boolean>,
    profileState: ProfileScreenState,
    scope: CoroutineScope,
    bleController: BleExperimentalController,
    chatsState: ChatsUiState,
    feedState: FeedScreenState,
    updateState: AppUpdateUiState,
    mainSnackbar: SnackbarHostState,
    nearbyState: NearbyUiState,
    showNearby: MutableState<Boolean>,
    feedRepository: FeedRepository,
    httpClient: OkHttpClient,
    feedWallpaperEnabled: Boolean,
    defaultChatWallpaperUrl: String,
    session: SavedSession,
    authorProfileHeroAnim: MutableState<Boolean>,
    bottomBarVisible: MutableState<Boolean>,
    appLanguage: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
    onToolbarLabelsChange: (Boolean) -> Unit,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    chatThemePreset: ChatThemePreset,
    onChatThemePresetChange: (ChatThemePreset) -> Unit,
    securityRepository: SecurityRepository,
    yandexOAuthRepository: YandexOAuthRepository,
    sessionsRepository: SessionsRepository,
    privacyRepository: PrivacyRepository,
    chatStarsEnabled: Boolean,
    onChatStarsChange: (Boolean) -> Unit,
    onDefaultChatWallpaperChange: (String) -> Unit,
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
    onProxySettingsChange: (ProxySettings) -> Unit,
    onLogout: () -> Unit,
    onOpenQrScanner: () -> Unit,
    profileVm: ProfileViewModel,
    onAddAccount: () -> Unit,
    onOpenAuthor: (String) -> Unit,
    onOpenFeedPost: (String) -> Unit,
    onOpenMention: (String) -> Unit,
) {
    // Read once per composition. Every branch below uses this value, even though some callbacks
    // write the holder.
    val tab = selectedTab.value
    // An open chat takes the back press first, then a nested settings route.
    BackHandler(enabled = openChat != null) { chatsVm.closeChat() }
    // Back from a nested route always returns to Root, not to the page before it. For example,
    // going from Security to Proxy and then pressing back lands on the list.
    BackHandler(enabled = openChat == null && tab == MainTab.Settings && settingsRoute.value != SettingsRoute.Root) {
        setSettingsRoute(settingsRoute, SettingsRoute.Root)
    }
    // The header is hidden under an open chat, an author profile or the nearby chat. Unlike the
    // bottom bar, it does not test the call, search, composer or immersive depth.
    val showTopBar = openChat == null && authorProfileHash.value == null && !showNearby.value
    // Opened by the Profile header's menu button and anchored under the header further down.
    var profileMenuOpen by remember { mutableStateOf(false) }
    val musicState by FeedMusicPlayer.state.collectAsState()
    // The root paints the theme's background, so dark themes cover the window's white.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The header floats over the body, so each body pads its content by the header height.
        val topPadding = if (showTopBar) 52.dp + statusBarHeight() else 0.dp
        // The player bar, the create button's content and the snackbar host use this same value,
        // so all three drop to the screen edge whenever the bottom bar hides.
        val bottomPadding = if (showBottomBar) bottomToolbarContentPadding(toolbarLabelsVisible) else 0.dp
        val contentPadding = PaddingValues(top = topPadding, bottom = bottomPadding)
        when (tab) {
            // The open room gets no content padding, because an open chat hides both the header
            // and the bottom bar.
            MainTab.Chats -> if (openChat != null) {
                ChatRoomScreen(
                    chatsVm = chatsVm,
                    state = chatsState,
                    chat = openChat,
                    session = session,
                    ownAvatarUrl = profileState.data?.avatarUrl.orEmpty(),
                    httpClient = httpClient,
                    feedRepository = feedRepository,
                    defaultChatWallpaperUrl = defaultChatWallpaperUrl,
                    chatThemePreset = chatThemePreset,
                    chatCompactAlign = chatCompactAlign,
                    doubleTapReactionEnabled = doubleTapReactionEnabled,
                    doubleTapReactionEmoji = doubleTapReactionEmoji,
                    onOpenAuthor = onOpenAuthor,
                    onOpenFeedPost = onOpenFeedPost,
                    onOpenMention = onOpenMention,
                )
                // Group settings, and the admins screen it leads to, open over the room from its info.
                GroupSettingsOverlay(chatsVm)
                // Composed after the group settings, so the admins screen draws on top when both
                // are showing.
                GroupAdminsOverlay(chatsVm)
            } else {
                // The list receives the padding as a parameter, while the other tabs are wrapped
                // in a padded Box.
                ChatsListScreen(viewModel = chatsVm, contentPadding = contentPadding)
            }
            // The feed shows the default chat wallpaper only when the feed wallpaper setting is
            // on; otherwise it gets an empty URL.
            MainTab.Feed -> Box(Modifier.fillMaxSize().padding(contentPadding)) {
                FeedTab(
                    viewModel = feedVm,
                    repository = feedRepository,
                    httpClient = httpClient,
                    wallpaperUrl = if (feedWallpaperEnabled) defaultChatWallpaperUrl else "",
                    onAuthorClick = onOpenAuthor,
                    onMentionClick = onOpenMention,
                    onPostLinkClick = onOpenFeedPost,
                    onChromeVisibility = { writeTopBarFlag(bottomBarVisible, it) },
                )
                // The bell in the header opens the panel over the feed.
                FeedNotificationsOverlay(
                    visible = feedState.notificationsPanelOpen,
                    loading = feedState.notificationsLoading,
                    notifications = feedState.notifications,
                    onDismiss = feedVm::closeNotificationsPanel,
                    onMarkAllRead = ClearAllNotifications(feedVm),
                    onNotificationClick = NotificationClick(feedVm),
                )
            }
            // The account switcher's close callback is bound to onAddAccount.
            MainTab.Profile -> Box(Modifier.fillMaxSize().padding(contentPadding)) {
                ProfileTab(
                    profileViewModel = profileVm,
                    feedViewModel = feedVm,
                    repository = feedRepository,
                    httpClient = httpClient,
                    userHash = session.userHash,
                    onAuthorClick = onOpenAuthor,
                    onMentionClick = onOpenMention,
                    onCloseAccountSwitcher = onAddAccount,
                    onPostOpen = onOpenFeedPost,
                )
            }
            // Each route picks its screen. Routes without a branch fall through to the placeholder
            // with the route's title.
            MainTab.Settings -> Box(Modifier.fillMaxSize().padding(contentPadding)) {
                when (settingsRoute.value) {
                    SettingsRoute.Privacy -> SettingsPrivacyScreen(privacyRepository, mainSnackbar)
                    SettingsRoute.Notifications -> SettingsNotificationsScreen(
                        notifyMessages,
                        onNotifyMessagesChange,
                        notifyCalls,
                        onNotifyCallsChange,
                        callRingtoneEnabled,
                        onCallRingtoneChange,
                    )
                    SettingsRoute.Calls -> SettingsCallsScreen()
                    // Opening the nearby chat from here sets showNearby, which hides both bars and
                    // covers the tabs.
                    SettingsRoute.Nearby -> NearbySettingsScreen(mainSnackbar) { showNearby.value = true }
                    // Picking an entry only writes the route holder; the header then shows the
                    // back arrow and the route's title.
                    SettingsRoute.Root -> SettingsRootList(
                        appLanguage = appLanguage,
                        proxySettings = proxySettings,
                        onOpen = { route -> setSettingsRoute(settingsRoute, route) },
                        onLogout = onLogout,
                    )
                    // The proxy shortcut jumps to the Proxy route inside Settings. A session that
                    // must end calls the same onLogout used by the root list.
                    SettingsRoute.Security -> SettingsSecurityScreen(
                        securityRepository,
                        yandexOAuthRepository,
                        sessionsRepository,
                        mainSnackbar,
                        proxySettings,
                        onOpenProxy = { setSettingsRoute(settingsRoute, SettingsRoute.Proxy) },
                        onOpenQrLoginScan = onOpenQrScanner,
                        onSessionLogoutRequired = onLogout,
                    )
                    SettingsRoute.Premium -> SettingsPremiumScreen(securityRepository, yandexOAuthRepository, mainSnackbar)
                    SettingsRoute.Cache -> SettingsCacheScreen(mainSnackbar)
                    SettingsRoute.Proxy -> SettingsProxyScreen(proxySettings, onProxySettingsChange, mainSnackbar)
                    // The choice is saved through the caller first. Then
                    // applyLanguageAndClearSnackbars receives it together with both view models,
                    // before the new value comes back here as appLanguage.
                    SettingsRoute.Language -> SettingsLanguageScreen(appLanguage) { language ->
                        onLanguageChange(language)
                        applyLanguageAndClearSnackbars(feedVm, language, profileVm)
                    }
                    SettingsRoute.About -> SettingsAboutScreen(updateState, mainSnackbar)
                    SettingsRoute.Bots -> SettingsBotsScreen(httpClient, mainSnackbar)
                    SettingsRoute.Appearance -> SettingsAppearanceScreen(
                        themeMode,
                        onThemeModeChange,
                        toolbarLabelsVisible,
                        onToolbarLabelsChange,
                        reducedMotionEnabled,
                        onReducedMotionChange,
                        feedWallpaperEnabled,
                        onFeedWallpaperChange,
                    )
                    SettingsRoute.Chats -> SettingsChatsScreen(
                        chatThemePreset = chatThemePreset,
                        onChatThemePresetChange = onChatThemePresetChange,
                        defaultChatWallpaperUrl = defaultChatWallpaperUrl,
                        onDefaultChatWallpaperChange = onDefaultChatWallpaperChange,
                        httpClient = httpClient,
                        onUploadWallpaper = { uri -> chatsVm.uploadChatWallpaper(uri) },
                        chatMessageTextScale = chatMessageTextScale,
                        onChatMessageTextScaleChange = onChatMessageTextScaleChange,
                        chatStarsEnabled = chatStarsEnabled,
                        onChatStarsChange = onChatStarsChange,
                        chatCompactAlign = chatCompactAlign,
                        onChatCompactAlignChange = onChatCompactAlignChange,
                        doubleTapReactionEnabled = doubleTapReactionEnabled,
                        onDoubleTapReactionEnabledChange = onDoubleTapReactionEnabledChange,
                        doubleTapReactionEmoji = doubleTapReactionEmoji,
                        onDoubleTapReactionEmojiChange = onDoubleTapReactionEmojiChange,
                    )
                    // Receives the live connection state of the chats socket.
                    SettingsRoute.Debug -> SettingsDebugScreen(chatsState.connection, mainSnackbar)
                    else -> TabPlaceholder(
                        settingsRouteTitle(settingsRoute.value),
                        stringResource(R.string.settings_coming_soon_web),
                    )
                }
            }
        }
        // The author profile covers the tab while its hash is set; back or its arrow clears it.
        authorProfileHash.value?.let { hash ->
            AuthorProfileScreen(
                authorHash = hash,
                repository = feedRepository,
                feedViewModel = feedVm,
                httpClient = httpClient,
                heroAvatarAnim = authorProfileHeroAnim.value,
                showFeedDialogs = tab != MainTab.Feed && tab != MainTab.Profile,
                onBack = { authorProfileHash.value = null },
                onAuthorClick = onOpenAuthor,
                onMentionClick = onOpenMention,
                onWriteMessage = { userHash ->
                    authorProfileHash.value = null
                    setMainTab(selectedTab, MainTab.Chats)
                    chatsVm.openChatWithUser(userHash)
                },
                onPostOpen = onOpenFeedPost,
            )
        }
        // Composed after the tab body and the author profile, so the header floats over the
        // content that was padded for it.
        if (showTopBar) {
            Box(modifier = Modifier.align(Alignment.TopCenter)) {
                MainTopBar(
                    tab = tab,
                    route = settingsRoute.value,
                    state = chatsState.connection,
                    isSyncing = chatsState.showingCachedData,
                    isPublishing = feedState.composer.publishing,
                    updateState = updateState,
                    onBannerClick = { AppUpdateManager.openDialog() },
                    onBannerButtonClick = { AppUpdateManager.openDialog() },
                    proxySettings = proxySettings,
                    onProxyClick = {
                        setMainTab(selectedTab, MainTab.Settings)
                        setSettingsRoute(settingsRoute, SettingsRoute.Proxy)
                    },
                    unreadCount = feedState.unreadNotifications,
                    hasFeedAlerts = feedState.notificationsPanelOpen,
                    onNotificationsClick = feedVm::toggleNotificationsPanel,
                    searchEnabled = feedState.searchOpen,
                    onSearchClick = feedVm::toggleSearchOverlay,
                    onFeedActionClick = feedVm::openComposer,
                    onSettingsBackClick = { setSettingsRoute(settingsRoute, SettingsRoute.Root) },
                    onProfileAction1 = profileVm::openAccountSwitcher,
                    onProfileAction2 = { profileMenuOpen = true },
                    onChatsOpenFavorites = chatsVm::openFavoritesChat,
                    onChatsCreateGroup = OpenCreateGroupDialogReference(chatsVm),
                )
                // Anchors the profile dropdown at the header's bottom end, under the menu button.
                Box(modifier = Modifier.align(Alignment.BottomEnd)) {
                    FlowChatDropdownMenu(profileMenuOpen, { profileMenuOpen = false }) {
                        // Each entry closes the menu and then sets its sheet's flag, which
                        // MainScreen watches to show the sheet.
                        FlowChatDropdownMenuItem(
                            text = { Text(stringResource(R.string.profile_bookmarks)) },
                            onClick = {
                                profileMenuOpen = false
                                showBookmarks.value = true
                            },
                            leadingIcon = ComposableSingletonsMainScreenKt.`lambda-6`,
                        )
                        FlowChatDropdownMenuItem(
                            text = { Text(stringResource(R.string.profile_music)) },
                            onClick = {
                                profileMenuOpen = false
                                showSavedMusic.value = true
                            },
                            leadingIcon = ComposableSingletonsMainScreenKt.`lambda-8`,
                        )
                    }
                }
            }
        }
        // The nearby chat covers the tabs; back or its arrow closes it. A message arriving while it
        // is closed shows the invite banner under the header instead.
        if (showNearby.value) {
            // Composed after the scaffold's other back handlers, so back closes the nearby chat
            // first while it is up.
            BackHandler { showNearby.value = false }
            NearbyChatScreen(mainSnackbar) { showNearby.value = false }
        } else if (nearbyState.invitePending && openChat == null) {
            // Placed under the header by topPadding, which is 0 when the header is hidden.
            Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = topPadding)) {
                // Null peer fields become empty strings before the profile builds its display
                // title.
                NearbyInviteBanner(
                    peerTitle = NearbyPeerProfile(
                        nearbyState.connectedPeerId.orEmpty(),
                        nearbyState.connectedPeerName.orEmpty(),
                        nearbyState.connectedPeerUsername.orEmpty(),
                    ).title,
                    peerUsername = nearbyState.connectedPeerUsername.orEmpty(),
                    onOpen = { showNearby.value = true },
                    onDismiss = bleController::dismissInvite,
                )
            }
        }
        // The player bar sits just above the bottom bar and draws nothing while no track is loaded.
        if (openChat == null && callState == null) {
            // Hidden during an open chat or a call, and lifted by bottomPadding so that it sits
            // above the bottom bar.
            GlobalMediaPlayerBar(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottomPadding))
        }
        // Shown whenever the player asks for fullscreen. The same flag also hides the bottom bar.
        if (musicState.showFullscreen) {
            FullscreenMediaPlayerSheet()
        }
        // The floating create button: a new post, on the Feed and Profile tabs while their chrome shows.
        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 16.dp)) {
            // The trailing call runs the composable that FabContent returns. Passing showTopBar &&
            // showBottomBar hides the button whenever anything hides either bar.
            FabContent(showTopBar && showBottomBar, feedVm, bottomPadding, selectedTab)()
        }
        if (showBottomBar) {
            FlowChatBottomBar(
                selected = tab,
                expanded = toolbarLabelsVisible,
                modifier = Modifier.align(Alignment.BottomCenter),
                onSelect = { picked ->
                    // Tapping the open settings tab again goes back to its root.
                    if (picked == MainTab.Settings && tab == MainTab.Settings) {
                        // The route reset runs before the tab write. Re-selecting any other tab
                        // just writes the same value again.
                        setSettingsRoute(settingsRoute, SettingsRoute.Root)
                    }
                    setMainTab(selectedTab, picked)
                },
            )
        }
        // Composed after the bottom bar and player, so messages draw over them while still sitting
        // above the bar.
        Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottomPadding)) {
            MainSnackbarHost(mainSnackbar)
        }
        // A call covers everything; minimized it shrinks to a bar under the status bar.
        if (callState != null) {
            // The minimized bar sits under the status bar. Tapping it expands the call again, and
            // its second action hangs up.
            if (callState.minimized) {
                Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = statusBarHeight())) {
                    ChatCallMiniBar(callState, { ChatCallManager.setMinimized(false) }, ChatCallManager::hangup)
                }
            } else {
                // The full overlay is composed last, so it covers every other layer, including the
                // bottom bar and the snackbar.
                ChatCallOverlay(
                    state = callState,
                    onAccept = ChatCallManager::acceptCall,
                    onReject = ChatCallManager::rejectCall,
                    onHangup = ChatCallManager::hangup,
                    onMinimize = { ChatCallManager.setMinimized(true) },
                    onToggleMic = ChatCallManager::toggleMic,
                    onToggleVideo = ChatCallManager::toggleLocalVideo,
                    onToggleSpeaker = ChatCallManager::toggleSpeaker,
                )
            }
        }
    }
}

/**
 * Converts the status bar's top inset from pixels to dp at the current density; for example, 96 px
 * at density 3.0 gives 32 dp.
 */
@Composable
private fun statusBarHeight() = with(LocalDensity.current) { WindowInsets.statusBars.getTop(this).toDp() }

private fun readTopBarFlag(state: MutableState<Boolean>): Boolean =
	state.value == true

/**
 * MainScaffold passes bottomBarVisible here from the feed's onChromeVisibility, so the feed's
 * chrome state decides whether the bottom bar shows.
 */
private fun writeTopBarFlag(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

/** Заголовок шапки списка чатов: баннер обновления или состояние соединения. */
@Composable
private fun chatsHeaderTitle(
	state: WsConnectionState,
	showingCached: Boolean,
	info: AppUpdateInfo?,
	showUpdateBanner: Boolean,
): String {
	// Update info is checked again with the flag, so the banner text never reads a null version.
	// Without a banner, the cached-data notice wins over any connection state, Error shows the
	// reconnecting text, and Connected falls through to the brand title.
	if (showUpdateBanner && info != null) {
		return stringResource(R.string.app_update_banner, info.versionName)
	} else {
		return when {
			showingCached -> stringResource(R.string.chats_showing_cached)
			state == WsConnectionState.Connecting -> stringResource(R.string.connection_status_connecting)
			state == WsConnectionState.Disconnected -> stringResource(R.string.connection_status_offline)
			state == WsConnectionState.Error -> stringResource(R.string.connection_status_reconnecting)
			else -> stringResource(R.string.brand_title)
		}
	}
}

/**
 * Bold title in the accent colour using the Inter font. It defaults to 26 sp with -0.4 sp
 * tracking, while the header passes 20 or 22 sp.
 */
@Composable
private fun HeaderGradientTitle(
	title: String,
	modifier: Modifier = Modifier,
	size: TextUnit = 26.sp,
	letterSpacing: TextUnit = (-0.4).sp,
) {
	Text(
		text = title,
		modifier = modifier,
		style = TextStyle(
			color = FlowChatLightColors.primary,
			fontSize = size,
			fontWeight = FontWeight.Bold,
			fontFamily = interFontFamily,
			letterSpacing = letterSpacing,
		),
	)
}

/**
 * Semi-bold single-line Inter text whose colour the caller picks. The header passes muted, accent
 * or red depending on state.
 */
@Composable
private fun HeaderPlainTitle(
	title: String,
	modifier: Modifier = Modifier,
	size: TextUnit = 20.sp,
	color: Color = FlowChatLightColors.textDark,
) {
	Text(
		text = title,
		modifier = modifier,
		color = color,
		fontSize = size,
		fontWeight = FontWeight.SemiBold,
		fontFamily = interFontFamily,
		maxLines = 1,
	)
}

// Centered title and subtitle shown for a tab that has no content of its own.
@Composable
private fun TabPlaceholder(
    title: String,
    subtitle: String,
) {
    // Padded 24 dp on every side and centred both ways, with the subtitle 8 dp below the title and
    // centred across lines.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = title,
            color = FlowChatLightColors.textDark,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )

        Text(
            text = subtitle,
            modifier = Modifier.padding(top = 8.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A plain write to the holder. The effect keyed on selectedTab in MainScreen then closes the panel
 * or chat that the new tab no longer shows.
 */
private fun setMainTab(
    screenState: MutableState<MainTab>,
    tab: MainTab
) {
    screenState.value = tab
}

/**
 * A plain write. Root shows the list; any other route makes the header show a back arrow and the
 * route's title.
 */
private fun setSettingsRoute(
    screenState: MutableState<SettingsRoute>,
    route: SettingsRoute
) {
    screenState.value = route
}

private fun setText(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}
