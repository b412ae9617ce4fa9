/*
 * Holds the chat list and the open chat for one signed-in session and turns user actions and
 * socket pushes into one `ChatsUiState` flow. Server answers and preference flows land in plain
 * fields such as `rawChats`, `drafts`, `pinnedSet` and `deletedSet`, and `publishChats` derives
 * the visible list from them; any code that changes one of these fields calls it again. An
 * outgoing message is shown at once as a pending row under a temp id, queued in `OfflineOutbox`,
 * sent when the socket is ready, and bound to its server hash when the `message_sent` ack arrives.
 * New-message pushes are collected into `pendingNewMessages` and applied by a single flush job,
 * and edits, deletions and reactions wait for that job. Most coroutines run in `viewModelScope`,
 * and every one of them gets `vmExceptionHandler`.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.ChatE2eUiState
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.crypto.E2eSecurityStore
import ru.bridelio.flowchat.crypto.SealDecision
import ru.bridelio.flowchat.data.AdminPermissionsUi
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.ChatCallManager
import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.ChatDraft
import ru.bridelio.flowchat.data.ChatDraftStore
import ru.bridelio.flowchat.data.ChatFileCrypto
import ru.bridelio.flowchat.data.ChatForward
import ru.bridelio.flowchat.data.ChatMediaSniff
import ru.bridelio.flowchat.data.ChatListCache
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatLocalPrefs
import ru.bridelio.flowchat.data.ChatLocationCodec
import ru.bridelio.flowchat.data.ChatMappers
import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatMessageListUpdates
import ru.bridelio.flowchat.data.ChatMessageNotification
import ru.bridelio.flowchat.data.ChatMessageParser
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatMessagesCache
import ru.bridelio.flowchat.data.FeedMappers
import ru.bridelio.flowchat.data.ChatSearchGroupUi
import ru.bridelio.flowchat.data.ChatSearchUserUi
import ru.bridelio.flowchat.data.ChatWebSocketClient
import ru.bridelio.flowchat.data.FlowChatAppState
import ru.bridelio.flowchat.data.GlobalMessageSearchResultUi
import ru.bridelio.flowchat.data.GroupAdminUi
import ru.bridelio.flowchat.data.GroupMemberUi
import ru.bridelio.flowchat.data.MessageReactionUi
import ru.bridelio.flowchat.data.OfflineOutbox
import ru.bridelio.flowchat.data.OutboxItem
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.UserFacingError
import ru.bridelio.flowchat.data.VoiceRecordResult
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.data.isServerMessageHash
import ru.bridelio.flowchat.data.DveExchangeClient
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.transport.ble.NearbyInboundEvent
import ru.bridelio.flowchat.transport.ble.NearbyInternetGateway

/**
 * Used both for the first page loaded when a chat opens (offset 0) and for each older page;
 * `loadOlderMessages` takes its offset from the number of server messages already in the list.
 */
internal const val CHAT_MESSAGES_PAGE_SIZE = 40

/**
 * State of the chat list and the open chat for one signed-in session. All live data comes over
 * the shared [ChatWebSocketClient] of [ChatConnectionManager]; pushes are dispatched by
 * [SocketEventCollector], new messages are batched, and edits, deletions and reactions are applied
 * in the order they arrive after any pending batch.
 */
class ChatsViewModel(
    val session: SavedSession,
    internal val httpClient: OkHttpClient,
    internal val appContext: Context,
    internal val wsClient: ChatWebSocketClient = run {
        /**
         * A default argument may use the earlier parameters, so `appContext`, `session` and
         * `httpClient` start the shared connection manager only when it is not running yet; every
         * view model built without an explicit client shares `ChatConnectionManager.client()`.
         */
        if (!ChatConnectionManager.isStarted()) ChatConnectionManager.start(appContext, session, httpClient)
        ChatConnectionManager.client()
    },
) : ViewModel() {

        // All UI state lives in this one flow and changes only through `update`. `update` may run
        // its lambda more than once when writes race, so values captured inside a lambda are
        // reassigned on every pass.
        internal val _state = MutableStateFlow(ChatsUiState())
        val state: StateFlow<ChatsUiState> = _state.asStateFlow()

        /** Chat list as last received from the server, before deleted/pinned/draft are applied. */
        internal var rawChats: List<ChatListItemUi> = emptyList()
        // Pinned chat hashes. `syncChatListPinsFromServer` replaces the set as a whole, and
        // `publishChats` and `chatsForForward` pass it to `ChatMappers.sortChats`.
        internal var pinnedSet: Set<String> = emptySet()
        // Hashes of chats hidden on this device. `publishChats` and `chatsForForward` drop them
        // through `ChatMappers.filterDeleted`; `deleteOpenChat` writes to `chatLocalPrefs`, not to
        // this field.
        internal var deletedSet: Set<String> = emptySet()
        // Read on every call by the nearby gateway's resolver in `init`, so a new value applies
        // without attaching the gateway again.
        internal var nearbyRelayGatewayEnabled: Boolean = false

        internal val chatListCache = ChatListCache(appContext)
        internal val chatMessagesCache = ChatMessagesCache(appContext)
        internal val chatLocalPrefs = ChatLocalPrefs(appContext)
        private val draftStore = ChatDraftStore(appContext)
        // Persistent send queue. An item leaves it on its `message_sent` ack, on an action error
        // carrying its temp id, or when its pending row is deleted; `flushOutbox` sends whatever
        // is still in it.
        internal val outbox = OfflineOutbox(appContext)
        private val mediaUpload = ChatMediaUpload(httpClient)
        // Passed to every launch in this class, so an exception that escapes one launched
        // coroutine goes to this handler.
        private val vmExceptionHandler = ChatsViewModelExceptionHandler()

        // A pushed message paired with its chat hash, because the batch mixes messages from
        // several chats and `ChatMessageUi`, as used here, carries no chat hash.
        private data class PendingPushMessage(val chatHash: String, val message: ChatMessageUi)

        /** Hashes of messages that arrived by push in this session. */
        private val liveMessageHashes = HashSet<String>()
        // Filled inside `withContext(Dispatchers.Main.immediate)` in `onNewMessagePushBody` and
        // drained by `flushPendingNewMessages` in `viewModelScope`, so both sides work on the main
        // thread and the plain list needs no lock.
        private val pendingNewMessages = ArrayList<PendingPushMessage>()
        // The running push flush. `onNewMessagePushBody` starts a new one only when this job is
        // missing or finished, and `queueListMutation` joins it before applying a change.
        private var flushNewMessagesJob: Job? = null
        private var drafts: Map<String, String> = emptyMap()
        // Each of these jobs is cancelled before it is replaced: `openChatJob` when another chat
        // opens or the chat closes, `searchJob` on each new query, `typingResetJob` on each typing
        // push, and `draftSaveJob` on each keystroke and on each immediate save.
        private var openChatJob: Job? = null
        private var searchJob: Job? = null
        private var typingResetJob: Job? = null
        private var draftSaveJob: Job? = null

        // Each launch below runs on its own, and none waits for another except through the fields
        // they share; `rawChats` may therefore already hold a live list when the cached list is
        // read.
        init {
            val scope = viewModelScope
            // `toggleChatPin` and `deleteOpenChat` write only to `chatLocalPrefs` and leave
            // `pinnedSet` and `deletedSet` alone, so the list shows their effect only through
            // these two collectors.
            scope.launch(vmExceptionHandler) { chatLocalPrefs.pinnedHashes.collect(PinnedSetCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) { chatLocalPrefs.deletedHashes.collect(DeletedSetCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) {
                drafts = draftStore.load()
                // The cached list shows until the server answers; a live list already received wins.
                val cached = chatListCache.load()
                if (cached != null && rawChats.isEmpty()) {
                    rawChats = cached.chats
                    _state.update { it.copy(folders = cached.folders, showingCachedData = true) }
                }
                publishChats()
            }
            scope.launch(vmExceptionHandler) { wsClient.chats.collect(ChatListCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) { wsClient.pushEvents.collect(SocketEventCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) { wsClient.lastError.collect(SearchQueryCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) { wsClient.connectionState.collect(WsStateCollector(this@ChatsViewModel, scope)) }
            scope.launch(vmExceptionHandler) {
                // `ensure` runs before the policy collector in the same coroutine. Code elsewhere
                // treats a null `E2eRuntime.get()` as plain, unencrypted mode.
                E2eRuntime.ensure(appContext)
                AppPreferences(appContext).e2ePolicy.collect(E2ePolicyCollector(this@ChatsViewModel))
            }
            val nearby = BleExperimentalController.get(appContext)
            // The gateway takes a forwarder and a resolver. The resolver answers from the fields
            // as they are at the time of each call, not from a snapshot taken here.
            nearby.attachInternetGateway(NearbyForwarder(this), object : NearbyInternetGateway.ChatResolver {
                // The peer hash is trimmed and compared without case against 1:1 rows only; it
                // returns null when the peer has no chat in the list yet.
                override fun chatHashForPeer(peerUserHash: String): String? =
                    rawChats.firstOrNull { !it.isGroup && it.contactHash.equals(peerUserHash.trim(), ignoreCase = true) }?.chatHash
                override fun localUserHash(): String = session.userHash
                override fun isRelayGatewayEnabled(): Boolean = nearbyRelayGatewayEnabled
            })
            scope.launch(vmExceptionHandler) { nearby.inbound.collect(NearbyInboundCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) { nearby.acks.collect(NearbyAckCollector(this@ChatsViewModel)) }
            scope.launch(vmExceptionHandler) { nearby.relayAcks.collect(NearbyAckStatusCollector(this@ChatsViewModel)) }
            // Unlike the other collectors, this one gets the controller and the scope, so it can
            // start its own work when a peer becomes ready.
            scope.launch(vmExceptionHandler) { nearby.peerReady.collect(NearbyAutoSendCollector(nearby, this@ChatsViewModel, scope)) }
            scope.launch(vmExceptionHandler) {
                AppPreferences(appContext).nearbyRelayEnabled.collect(NearbyRelayGatewayCollector(this@ChatsViewModel))
            }
        }

        // ---- chat list ----

        /** Publishes [rawChats] with deleted chats hidden, pins first, drafts and the folder applied. */
        internal fun publishChats() {
            // Each publish runs the same chain: hide deleted chats, lay local drafts over the
            // rows, keep only the selected folder's chats, then sort with pins. For example,
            // `selectedFolderId` 3 keeps only the chats whose hash has a folder item with
            // `folderId` 3, and null keeps every chat.
            val s = _state.value
            val visible = ChatMappers.filterDeleted(rawChats, deletedSet)
            val withDrafts = visible.map { chat ->
                val draft = drafts[chat.chatHash].orEmpty()
                // A row whose draft already matches keeps its object, so only rows with a changed
                // draft are copied.
                if (draft == chat.draftPreview) chat else chat.copy(draftPreview = draft)
            }
            val folderId = s.selectedFolderId
            val inFolder = if (folderId == null) withDrafts else {
                // A folder with no items yields an empty list.
                val hashes = s.folders.items.filter { it.folderId == folderId }.map { it.chatHash }.toSet()
                withDrafts.filter { it.chatHash in hashes }
            }
            val sorted = ChatMappers.sortChats(inFolder, pinnedSet)
            _state.update { st ->
                st.copy(
                    chats = sorted,
                    pinnedHashes = pinnedSet,
                    // The open chat follows its list row (name, online, role), keeping draft chats.
                    openChat = st.openChat?.let { open -> sorted.firstOrNull { it.chatHash == open.chatHash } ?: open },
                )
            }
        }

        // `refreshing` is cleared and `loading` is set to false after either outcome.
        // `showingCachedData` is cleared only on success, and an empty answer is not written over
        // the stored cache.
        fun refresh() {
            viewModelScope.launch(vmExceptionHandler) {
                _state.update { it.copy(refreshing = true, error = null) }
                runCatching { wsClient.refreshChats() }
                    .onSuccess { list ->
                        rawChats = list
                        publishChats()
                        _state.update { it.copy(showingCachedData = false) }
                        if (list.isNotEmpty()) chatListCache.save(list, _state.value.folders)
                    }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                _state.update { it.copy(refreshing = false, loading = false) }
            }
        }

        // Example of the merge below: server pins [a, b] and local pins {c, a} build the ordered
        // set a, b, c. An empty server answer or a failure leaves the local pins as they are.
        internal suspend fun syncChatListPinsFromServer() {
            runCatching { wsClient.getChatListPinsFromServer() }.onSuccess { pins ->
                if (pins.isEmpty()) return@onSuccess
                // Server pins come first; local pins that the server lacks keep their place after.
                pinnedSet = LinkedHashSet(pins + pinnedSet)
                publishChats()
            }
        }

        // Example: with no local draft for chat X and the server holding "hi", "hi" is adopted and
        // stored; with a local "note" for X, the server copy is ignored. Blank server texts are
        // never adopted.
        internal suspend fun syncDraftsFromServer() {
            runCatching { wsClient.getDrafts() }.onSuccess { server ->
                val merged = drafts.toMutableMap()
                server.forEach { (hash, text) ->
                    // A local draft is newer than the server copy.
                    if (merged[hash].isNullOrBlank() && text.isNotBlank()) {
                        merged[hash] = text
                        draftStore.save(hash, text)
                    }
                }
                drafts = merged
                publishChats()
            }
        }

        // The folders are replaced, and `publishChats` then applies the selected folder to the new
        // list. A failure leaves the old folders.
        internal suspend fun syncChatFoldersFromServer() {
            runCatching { wsClient.getChatFolders() }.onSuccess { folders ->
                _state.update { it.copy(folders = folders) }
                publishChats()
            }
        }

        /** Pins or unpins a chat of the list, on this device and on the server. */
        fun toggleChatPin(chatHash: String) {
            // The new pin state is computed from `pinnedSet` before the toggle. The server call's
            // result is not checked, so the server may keep the old state while the device shows
            // the new one.
            val pinned = !ChatMappers.isPinned(chatHash, pinnedSet)
            viewModelScope.launch(vmExceptionHandler) {
                chatLocalPrefs.togglePin(chatHash)
                runCatching { wsClient.setChatListPinOnServer(chatHash, pinned) }
            }
        }

        fun selectFolder(folderId: Int?) {
            _state.update { it.copy(selectedFolderId = folderId) }
            publishChats()
        }

        // Blank names are ignored. After a create the folders are fetched again, and the list
        // cache is saved with the new folders and the current `rawChats`.
        fun createFolder(name: String) {
            val clean = name.trim()
            if (clean.isEmpty()) return
            viewModelScope.launch(vmExceptionHandler) {
                runCatching {
                    wsClient.chatFoldersAction(JSONObject().put("action", "create").put("name", clean))
                    wsClient.getChatFolders()
                }.onSuccess { folders ->
                    _state.update { it.copy(folders = folders) }
                    chatListCache.save(rawChats, folders)
                }.onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        /** Chats a message can be forwarded to: every visible chat but channels the user can't post in. */
        fun chatsForForward(): List<ChatListItemUi> =
            ChatMappers.sortChats(ChatMappers.filterDeleted(rawChats, deletedSet), pinnedSet)
                .filter { !ChatDraft.isDraft(it.chatHash) && (!it.isChannel || it.role == "owner" || it.role == "admin") }

        fun consumeSnackbar() {
            _state.update { it.copy(snackbar = null) }
        }

        // Keyed by `userHash`; when two contacts share a hash, the later one wins. On failure the
        // previous map stays.
        fun loadContacts() {
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.getContacts() }
                    .onSuccess { list -> _state.update { it.copy(contacts = list.associateBy { c -> c.userHash }) } }
            }
        }

        suspend fun isContactBlocked(userHash: String): Boolean {
            // A blank hash gives false without a server call. Errors from the client reach the
            // caller.
            if (userHash.isBlank()) return false
            return wsClient.isUserBlockedByMe(userHash)
        }

        // ---- opening and closing chats ----

        fun openChat(chat: ChatListItemUi) {
            openChatFocused(chat, null)
        }

        // Order matters here. The previous chat's draft is saved, the previous load is cancelled,
        // and the per-chat state is reset. Then the cache shows first, followed by the first
        // server page, the DM block state and key sync (or the group members for a group), and the
        // chat preferences last, all inside `openChatJob`.
        private fun openChatFocused(chat: ChatListItemUi, focusMessageHash: String?) {
            val previous = _state.value.openChat
            // The draft is saved only when switching from a different chat; the composer text is
            // then refilled from `drafts` for the new chat.
            if (previous != null && previous.chatHash != chat.chatHash) saveComposerDraft(previous.chatHash, _state.value.composeText)
            openChatJob?.cancel()
            // Permission flags are derived from the row. For example, a channel where the role is
            // "member" gives `channelCanPost` false, and any 1:1 chat gives
            // `canDeleteOthersMessages` true. A bot chat with a blank last message starts with
            // `botAwaitingStart` set.
            _state.update {
                it.copy(
                    openChat = chat,
                    focusMessageHash = focusMessageHash,
                    messages = emptyList(),
                    messagesLoading = true,
                    messagesHasMore = false,
                    loadingOlderMessages = false,
                    composeText = drafts[chat.chatHash].orEmpty(),
                    replyTo = null,
                    editingMessage = null,
                    pendingPhotoUris = emptyList(),
                    pendingFileUris = emptyList(),
                    peerTyping = false,
                    messageSelectionActive = false,
                    selectedMessageHashes = emptySet(),
                    mentionSuggestions = emptyList(),
                    chatPreferences = null,
                    showChatAppearanceEditor = false,
                    unreadAtOpen = chat.unreadCount,
                    channelCanPost = !chat.isChannel || chat.role == "owner" || chat.role == "admin",
                    canDeleteOthersMessages = !chat.isGroup || chat.role == "owner" || chat.role == "admin",
                    botAwaitingStart = chat.isBot && chat.lastMessage.isBlank(),
                    dmSendBlocked = chat.isBlockedAccount || chat.isDeletedAccount,
                    chatHeaderPeerBio = if (chat.isBot) chat.botDescription else "",
                    chatHeaderGroupOnline = null,
                )
            }
            ChatMessageNotification.dismiss(appContext, chat.chatHash)
            BleExperimentalController.get(appContext).setChatOpen(true)
            refreshE2eBanner()
            // A draft chat has no server messages, so loading ends here and no load job starts.
            if (ChatDraft.isDraft(chat.chatHash)) {
                _state.update { it.copy(messagesLoading = false) }
                return
            }
            openChatJob = viewModelScope.launch(vmExceptionHandler) {
                val cached = chatMessagesCache.load(chat.chatHash)
                // The cached page is used only while the list is still empty. Its hashes go into
                // `skipAppearAnimationHashes` so the cached rows do not animate in.
                if (cached.isNotEmpty() && _state.value.messages.isEmpty()) {
                    _state.update { it.copy(messages = ChatMappers.rematerializeE2e(cached), skipAppearAnimationHashes = cached.map { m -> m.messageHash }.toSet()) }
                }
                runCatching { wsClient.loadMessages(chat.chatHash, limit = CHAT_MESSAGES_PAGE_SIZE, offset = 0) }
                    .onSuccess { page ->
                        var merged: List<ChatMessageUi> = emptyList()
                        // When the user has already switched chats, the state is returned
                        // unchanged and the page is dropped.
                        _state.update { s ->
                            if (s.openChat?.chatHash != chat.chatHash) return@update s
                            merged = ChatMessageListUpdates.mergeServerPage(s.messages, page.messages)
                            s.copy(
                                messages = merged,
                                messagesLoading = false,
                                messagesHasMore = page.hasMore,
                                skipAppearAnimationHashes = s.skipAppearAnimationHashes + page.messages.map { it.messageHash },
                            )
                        }
                        chatMessagesCache.save(chat.chatHash, merged)
                        // Read receipts go out for the merged list, which holds cached rows as
                        // well as the new page.
                        markIncomingMessagesRead(chat.chatHash, merged)
                    }
                    .onFailure { e ->
                        ensureActive()
                        _state.update { it.copy(messagesLoading = false, error = UserFacingError.message(e.message)) }
                    }
                if (!chat.isGroup && !chat.isSelfChat && chat.contactHash.isNotBlank()) {
                    runCatching { wsClient.getDmBlockState(chat.contactHash) }
                        .onSuccess { st -> _state.update { it.copy(dmSendBlocked = st.sendBlocked) } }
                    // This is a child of `openChatJob`, so cancelling the load cancels the key
                    // sync too. It runs alongside the rest, and the preferences do not wait for
                    // it.
                    launch(vmExceptionHandler) { syncE2eKeys(chat.contactHash) }
                }
                // The header's online count is the number of members with `isOnline`; the same
                // list feeds @-mention suggestions.
                if (chat.isGroup) {
                    runCatching { wsClient.getGroupMembers(chat.chatHash) }.onSuccess { members ->
                        _state.update { it.copy(chatHeaderGroupOnline = members.count { m -> m.isOnline }, groupSettingsMembers = members) }
                    }
                }
                // The preferences apply only if this chat is still open when they arrive.
                runCatching { wsClient.getChatPreferences(chat.chatHash) }
                    .onSuccess { prefs -> _state.update { if (it.openChat?.chatHash == chat.chatHash) it.copy(chatPreferences = prefs) else it } }
            }
        }

        fun closeChat() {
            // Closing does nothing when no chat is open. The view-once list is captured before the
            // state reset clears the messages.
            val open = _state.value.openChat ?: return
            saveComposerDraft(open.chatHash, _state.value.composeText)
            // View-once messages read in this room are done with once it closes.
            val viewedOnce = _state.value.messages.filter { it.viewOnce && !it.isOutgoing && it.viewedAt != null && !it.isBurned }
            // This burn runs in `viewModelScope`, not in `openChatJob`, so cancelling the load
            // below does not stop it. Each burn failure is ignored on its own.
            viewModelScope.launch(vmExceptionHandler) { viewedOnce.forEach { runCatching { wsClient.burnMessage(open.chatHash, it.messageHash) } } }
            openChatJob?.cancel()
            wsClient.sendTyping(open.chatHash, false)
            BleExperimentalController.get(appContext).setChatOpen(false)
            // Fields not listed here, such as `chatPreferences` or `botAwaitingStart`, keep their
            // values until the next `openChatFocused` resets them.
            _state.update {
                it.copy(
                    openChat = null,
                    focusMessageHash = null,
                    messages = emptyList(),
                    messagesLoading = false,
                    messagesHasMore = false,
                    composeText = "",
                    replyTo = null,
                    editingMessage = null,
                    pendingPhotoUris = emptyList(),
                    pendingFileUris = emptyList(),
                    pendingForward = emptyList(),
                    peerTyping = false,
                    messageSelectionActive = false,
                    selectedMessageHashes = emptySet(),
                    mentionSuggestions = emptyList(),
                    showChatAppearanceEditor = false,
                    e2eUi = ChatE2eUiState.LEGACY,
                    e2eFingerprint = "",
                )
            }
        }

        fun clearFocusMessageHash() {
            _state.update { it.copy(focusMessageHash = null) }
        }

        fun openFavoritesChat() {
            // Uses the self chat already in the list. Otherwise it creates a chat with the user's
            // own hash and puts it at the top.
            rawChats.firstOrNull { it.isSelfChat }?.let { openChat(it); return }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.createChat(session.userHash) }
                    .onSuccess { addChatAndOpen(it, null) }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        /** Opens the 1:1 chat with [userHash], creating it on the server when there is none yet. */
        fun openChatWithUser(userHash: String, isBot: Boolean = false) {
            val peer = userHash.trim()
            if (peer.isEmpty()) return
            // The user's own hash goes to the favorites chat. Other peers are matched without case
            // against 1:1 rows only.
            if (peer == session.userHash) {
                openFavoritesChat()
                return
            }
            rawChats.firstOrNull { !it.isGroup && !it.isSelfChat && it.contactHash.equals(peer, ignoreCase = true) }?.let {
                openChat(it)
                return
            }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.createChat(peer) }
                    .onSuccess { created ->
                        addChatAndOpen(created, null)
                        // Only a newly created chat is set to await a bot start here; an existing
                        // bot chat gets the flag from its row in `openChatFocused`.
                        if (isBot) _state.update { it.copy(botAwaitingStart = true) }
                    }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        fun openGroupByInviteCode(inviteCode: String, focusMessageHash: String? = null) {
            viewModelScope.launch(vmExceptionHandler) {
                runCatching {
                    val chatHash = wsClient.joinGroupByInvite(inviteCode)
                    // Looks in the local list first; otherwise the whole list is reloaded and
                    // searched again. When the chat is still missing, nothing opens and no error
                    // is shown.
                    rawChats.firstOrNull { it.chatHash == chatHash }
                        ?: wsClient.refreshChats().also { rawChats = it; publishChats() }.firstOrNull { it.chatHash == chatHash }
                }.onSuccess { chat ->
                    if (chat != null) openChatFocused(chat, focusMessageHash)
                }.onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        private fun addChatAndOpen(chat: ChatListItemUi, focusMessageHash: String?) {
            // The chat moves to the front of `rawChats`, and any older row with the same hash is
            // removed so the row is not listed twice.
            rawChats = listOf(chat) + rawChats.filter { it.chatHash != chat.chatHash }
            publishChats()
            openChatFocused(chat, focusMessageHash)
        }

        /** A draft chat (no server chat yet) is created on the server and replaces the draft. */
        internal suspend fun ensureRealChat(chat: ChatListItemUi): ChatListItemUi {
            // A real chat is returned as it is. For a draft, creation errors reach the caller;
            // `sendText` turns them into a failed row.
            if (!ChatDraft.isDraft(chat.chatHash)) return chat
            val created = wsClient.createChat(ChatDraft.peerHash(chat.chatHash))
            // The draft row and any row already holding the created hash are removed before the
            // new row goes first. `openChat` is swapped only while the draft is the open chat.
            rawChats = listOf(created) + rawChats.filter { it.chatHash != chat.chatHash && it.chatHash != created.chatHash }
            _state.update { s -> if (s.openChat?.chatHash == chat.chatHash) s.copy(openChat = created) else s }
            publishChats()
            return created
        }

        // ---- search ----

        fun onChatSearchQueryChange(query: String) {
            // The raw query is stored for the field, and the trimmed query is what gets searched.
            // Any earlier search is cancelled first.
            _state.update { it.copy(chatSearchQuery = query, chatSearchActive = query.isNotBlank()) }
            searchJob?.cancel()
            val q = query.trim()
            if (q.isEmpty()) {
                _state.update { it.copy(chatSearchLoading = false, chatSearchUsers = emptyList(), chatSearchGroups = emptyList(), messageSearchResults = emptyList()) }
                return
            }
            searchJob = viewModelScope.launch(vmExceptionHandler) {
                // Typing in bursts sends one search for the settled query.
                delay(300)
                _state.update { it.copy(chatSearchLoading = true) }
                // The user search and the message search run one after the other. A failed user
                // search gives empty user and group lists, and a failed message search gives no
                // results.
                val found = runCatching { wsClient.searchUsers(q) }.getOrNull()
                val messages = runCatching { wsClient.searchMessagesGlobal(q) }.getOrDefault(emptyList())
                _state.update {
                    it.copy(
                        chatSearchLoading = false,
                        chatSearchUsers = found?.users.orEmpty(),
                        chatSearchGroups = found?.groups.orEmpty(),
                        messageSearchResults = messages,
                    )
                }
            }
        }

        fun clearChatSearch() {
            searchJob?.cancel()
            _state.update {
                it.copy(
                    chatSearchQuery = "",
                    chatSearchActive = false,
                    chatSearchLoading = false,
                    chatSearchUsers = emptyList(),
                    chatSearchGroups = emptyList(),
                    messageSearchResults = emptyList(),
                )
            }
        }

        fun openChatSearchGroup(group: ChatSearchGroupUi) {
            clearChatSearch()
            // A group already in the list opens directly; any other group is joined through its
            // invite code.
            val known = rawChats.firstOrNull { it.chatHash == group.chatHash }
            if (known != null) openChat(known) else openGroupByInviteCode(group.inviteCode)
        }

        fun openChatFromMessageSearchResult(result: GlobalMessageSearchResultUi) {
            // A result whose chat is not in the list is ignored, and the search stays open.
            val chat = rawChats.firstOrNull { it.chatHash == result.chatHash } ?: return
            clearChatSearch()
            openChatFocused(chat, result.messageHash)
        }

        // ---- composer ----

        fun onComposeTextChange(text: String) {
            val chat = _state.value.openChat
            // Suggestions are refreshed on every change. A typing flag is sent on every change
            // too, and true is sent only while the text is not blank.
            _state.update { it.copy(composeText = text, mentionSuggestions = mentionSuggestionsFor(text)) }
            if (chat == null) return
            if (!ChatDraft.isDraft(chat.chatHash)) wsClient.sendTyping(chat.chatHash, text.isNotBlank())
            draftSaveJob?.cancel()
            // Debounce: only the last text in an 800 ms pause is saved. It is saved under the chat
            // captured before the delay, even if another chat is open by then.
            draftSaveJob = viewModelScope.launch(vmExceptionHandler) {
                delay(800)
                saveComposerDraftNow(chat.chatHash, text)
            }
        }

        /** Members of the open group whose name or username starts with the "@word" being typed. */
        private fun mentionSuggestionsFor(text: String): List<ChatSearchUserUi> {
            // Example: for "hi @al", the token is "@al" and the prefix "al". The result is up to 8
            // group members other than the user whose name starts with "al", ignoring case; chats
            // that are not groups get no suggestions.
            val chat = _state.value.openChat ?: return emptyList()
            if (!chat.isGroup) return emptyList()
            val token = text.substringAfterLast(' ').substringAfterLast('\n')
            if (!token.startsWith("@")) return emptyList()
            val prefix = token.removePrefix("@").lowercase()
            return _state.value.groupSettingsMembers
                .filter { !it.isSelf && it.name.lowercase().startsWith(prefix) }
                .take(8)
                .map { m ->
                    ChatSearchUserUi(
                        userHash = m.userHash,
                        username = m.name,
                        name = m.name,
                        avatarLetters = m.avatar,
                        avatarColor = m.avatarColor,
                        avatarUrl = m.avatarUrl,
                        isOnline = m.isOnline,
                    )
                }
        }

        fun applyMentionSuggestion(username: String) {
            val text = _state.value.composeText
            // Example: in "hi @al" the last space is at index 2, so the cut is 3 and the text
            // becomes "hi @alice ". With no space or newline, the cut is 0 and the whole text is
            // replaced.
            val cut = maxOf(text.lastIndexOf(' '), text.lastIndexOf('\n')) + 1
            onComposeTextChange(text.substring(0, cut) + "@" + username + " ")
        }

        private fun saveComposerDraft(chatHash: String, text: String) {
            // The pending debounced save is cancelled so it cannot write older text after this
            // save.
            draftSaveJob?.cancel()
            viewModelScope.launch(vmExceptionHandler) { saveComposerDraftNow(chatHash, text) }
        }

        private suspend fun saveComposerDraftNow(chatHash: String, text: String) {
            // Nothing happens when the text matches the stored draft. A blank text removes the
            // chat from `drafts` but stores "" in `draftStore`, and draft chats are never sent to
            // the server.
            if (drafts[chatHash].orEmpty() == text) return
            drafts = if (text.isBlank()) drafts - chatHash else drafts + (chatHash to text)
            draftStore.save(chatHash, text)
            publishChats()
            if (!ChatDraft.isDraft(chatHash)) runCatching { wsClient.saveDraft(chatHash, text) }
        }

        internal suspend fun clearDraftForChat(chatHash: String) {
            // Unlike `saveComposerDraftNow`, this clears even when no draft is stored and always
            // calls the server; a server failure is ignored.
            drafts = drafts - chatHash
            draftStore.save(chatHash, "")
            publishChats()
            runCatching { wsClient.saveDraft(chatHash, "") }
        }

        fun startReply(msg: ChatMessageUi) {
            _state.update { it.copy(replyTo = msg, editingMessage = null) }
        }

        fun cancelReply() {
            _state.update { it.copy(replyTo = null) }
        }

        fun startEdit(msg: ChatMessageUi) {
            // The composer takes the parsed text and falls back to the raw text when the parsed
            // text is blank. A pending reply is dropped.
            _state.update { it.copy(editingMessage = msg, replyTo = null, composeText = msg.content.text.ifBlank { msg.text }) }
        }

        fun cancelEdit() {
            _state.update { it.copy(editingMessage = null, composeText = "") }
        }

        fun addPendingPhotos(uris: List<Uri>) {
            // `distinct` keeps one entry when the same Uri is picked twice.
            _state.update { it.copy(pendingPhotoUris = (it.pendingPhotoUris + uris).distinct()) }
        }

        fun removePendingPhoto(uri: Uri) {
            _state.update { it.copy(pendingPhotoUris = it.pendingPhotoUris - uri) }
        }

        fun addPendingFiles(uris: List<Uri>) {
            _state.update { it.copy(pendingFileUris = (it.pendingFileUris + uris).distinct()) }
        }

        fun removePendingFile(uri: Uri) {
            _state.update { it.copy(pendingFileUris = it.pendingFileUris - uri) }
        }

        /** View-once on/off with an optional self-destruct TTL in seconds; view-once clears the TTL. */
        fun setSelfDestructMode(viewOnce: Boolean, ttlSeconds: Int?) {
            // Example: `viewOnce` true with `ttlSeconds` 30 stores no TTL. Each call also clears
            // the one-off TTL set by `setSelfDestructOnce`.
            _state.update { it.copy(composerViewOnce = viewOnce, composerTtlSeconds = if (viewOnce) null else ttlSeconds, composerOnceTtlSeconds = null) }
        }

        fun setSelfDestructOnce(ttlSeconds: Int?) {
            // In `sendText`, this one-off TTL takes precedence over `composerTtlSeconds`.
            _state.update { it.copy(composerOnceTtlSeconds = ttlSeconds) }
        }

        fun scheduleCurrentComposerMessage(scheduledAtMillis: Long) {
            // Only trimmed text that is not empty is scheduled. The time is passed in whole
            // seconds, so 90_500 ms becomes 90. The reply hash is taken from `replyTo` as it is,
            // and the composer is not cleared here.
            val s = _state.value
            val chat = s.openChat ?: return
            val text = s.composeText.trim()
            if (text.isEmpty()) return
            viewModelScope.launch(vmExceptionHandler) {
                scheduleCurrentComposerMessage(chat, text, s.replyTo?.messageHash, scheduledAtMillis / 1000L)
            }
        }

        fun botStartChat() {
            val chat = _state.value.openChat ?: return
            // The flag is cleared before "/start" goes out, so the start prompt disappears at
            // once.
            _state.update { it.copy(botAwaitingStart = false) }
            viewModelScope.launch(vmExceptionHandler) { sendText(chat, "/start") }
        }

        fun sendLocation(latitude: Double, longitude: Double) {
            val chat = _state.value.openChat ?: return
            viewModelScope.launch(vmExceptionHandler) { sendText(chat, ChatLocationCodec.buildLine(latitude, longitude)) }
        }

        /** Sends a sticker picked in the emoji sheet, its "[sticker:rel]" line as the message. */
        fun sendSticker(line: String) {
            val chat = _state.value.openChat ?: return
            viewModelScope.launch(vmExceptionHandler) { sendText(chat, line) }
        }

        /** Encrypts the recording, uploads it over the socket and sends the fcvoice line. */
        fun sendVoiceMessage(voice: VoiceRecordResult) {
            val chat = _state.value.openChat ?: return
            // Encryption runs on the IO dispatcher. The recording file is deleted only after a
            // successful upload; on failure it stays and an error is shown.
            viewModelScope.launch(vmExceptionHandler) {
                runCatching {
                    val blob = withContext(Dispatchers.IO) { ChatFileCrypto.encryptBlob(voice.file.readBytes()) }
                    val url = wsClient.uploadEncryptedFileBytes(
                        ciphertext = blob.ciphertext,
                        displayName = voice.file.name,
                        onProgress = { },
                        mime = voice.mime,
                        flagsExtra = 0,
                    )
                    ChatFileCrypto.buildFcVoiceLine(url, voice.mime, blob.ivB64, blob.keyB64, voice.durationMs)
                }.onSuccess { line ->
                    voice.file.delete()
                    sendText(chat, line)
                }.onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        /**
         * Sends [text] to [chat]: the message shows at once as pending, goes out sealed or plain
         * as E2E decides, and waits in the offline outbox until the server acknowledges it.
         */
        private suspend fun sendText(chat: ChatListItemUi, text: String, photos: List<String> = emptyList(), tempId: String = newTempId()) {
            // Example of the TTL choice below: a one-off TTL of 10 and a mode TTL of 60 give 10.
            // The self-destruct settings come from the composer state at send time, also for
            // forwards to chats that are not open.
            val s = _state.value
            val now = LocalDateTime.now()
            // A reply is attached only when sending to the open chat; forwards to other chats
            // never carry one.
            val replyHash = if (s.openChat?.chatHash == chat.chatHash) resolveReplyHash(null) else null
            val viewOnce = s.composerViewOnce
            val ttl = s.composerOnceTtlSeconds ?: s.composerTtlSeconds
            val content = ChatMessageParser.parse(text, null)
            val optimistic = ChatMessageUi(
                messageHash = tempId,
                senderHash = session.userHash,
                senderName = session.userName,
                text = content.text.ifBlank { ChatMessageParser.previewLabel(content, text) },
                content = content.copy(photos = photos.map(FeedMappers::resolveMediaUrl)),
                createdAt = String.format("%02d:%02d", now.hour, now.minute),
                dayYmd = now.toLocalDate().toString(),
                isOutgoing = true,
                isRead = false,
                isPending = true,
                clientTempId = tempId,
                viewOnce = viewOnce,
                ttlSeconds = ttl,
            )
            // Any row with the same temp id, such as the attachment placeholder added by
            // `sendMessage`, is replaced rather than duplicated. Chats that are not open get no
            // row.
            _state.update { st ->
                if (st.openChat?.chatHash != chat.chatHash) st
                else st.copy(messages = st.messages.filterNot { it.clientTempId == tempId } + optimistic, replyTo = null, sending = true)
            }
            // When the draft chat cannot be created, the row fails and nothing is queued.
            val realChat = runCatching { ensureRealChat(chat) }.getOrElse { e ->
                markSendFailed(tempId, UserFacingError.message(e.message))
                return
            }
            // The list row is updated from the real chat hash, so a draft chat's preview lands on
            // the new server chat's row.
            rawChats = ChatMappers.applyOutgoingMessage(rawChats, realChat.chatHash, ChatMessageParser.previewLabel(content, text), session.userHash)
            publishChats()
            val peer = if (!realChat.isGroup && !realChat.isSelfChat) realChat.contactHash else ""
            // The item is queued before any send attempt, so a crash or a lost socket leaves it
            // for `flushOutbox`.
            outbox.enqueue(
                OutboxItem(
                    id = OfflineOutbox.newId(),
                    chatHash = realChat.chatHash,
                    peerUserHash = peer,
                    text = text,
                    photoUrls = photos,
                    replyTo = replyHash,
                    tempId = tempId,
                    viewOnce = viewOnce,
                    ttlSeconds = ttl,
                    createdAtMs = System.currentTimeMillis(),
                    attempts = 0,
                    requireE2e = false,
                    lastAttemptAtMs = 0L,
                )
            )
            // Offline the message stays queued and is sent by flushOutbox on reconnect.
            if (wsClient.isReady) {
                // The item sent is the one just queued, found again by temp id. A failure marks
                // the row but keeps the item queued.
                runCatching { sendOutboxItem(outbox.peekAll().first { it.tempId == tempId }) }
                    .onFailure { e -> markSendFailed(tempId, UserFacingError.message(e.message)) }
            }
            // `sending` is cleared after every path that reaches this point, whether or not the
            // message went out.
            _state.update { it.copy(sending = false) }
        }

        // The result is "android_" plus the first 16 characters of a new outbox id with its dashes
        // removed.
        private fun newTempId(): String = "android_" + OfflineOutbox.newId().replace("-", "").take(16)

        // A temp id gets an entry while its attachments upload, and
        // `ChatMessageListUpdates.clearUploadKeys` removes it on success and on failure.
        private val _uploadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())

        /** Upload progress (0..1) of an outgoing message's attachments, by its temp id. */
        val uploadProgress: StateFlow<Map<String, Float>> = _uploadProgress.asStateFlow()

        /**
         * Sends what the composer holds to the open chat. An edit replaces the edited message's
         * text. Otherwise pending forwards go first, one message each, then one message with the
         * uploaded photos, the uploaded files' fcfile lines and the text, as a reply to replyTo.
         */
        fun sendMessage() {
            val s = _state.value
            val chat = s.openChat ?: return
            val text = s.composeText.trim()
            val editing = s.editingMessage
            // The row is updated right away with the new text and the old photos, separately from
            // the launched server edit. A Blocked decision only shows an error.
            if (editing != null) {
                if (text.isEmpty()) return
                val peer = if (!chat.isGroup && !chat.isSelfChat) chat.contactHash else ""
                viewModelScope.launch(vmExceptionHandler) {
                    when (val d = E2eRuntime.decideOutgoing(peer, text, session.userHash)) {
                        is SealDecision.Legacy -> wsClient.editMessage(chat.chatHash, editing.messageHash, d.plaintext)
                        is SealDecision.Encrypted -> wsClient.editMessage(chat.chatHash, editing.messageHash, d.wire)
                        is SealDecision.Blocked -> _state.update { it.copy(error = appContext.getString(R.string.e2e_blocked_pending)) }
                    }
                }
                _state.update { st ->
                    st.copy(
                        messages = ChatMessageListUpdates.applyEdited(st.messages, editing.messageHash, text, JSONArray(editing.content.photos)),
                        editingMessage = null,
                        composeText = "",
                    )
                }
                saveComposerDraft(chat.chatHash, "")
                return
            }
            val forwards = s.pendingForward
            val photos = s.pendingPhotoUris
            val files = s.pendingFileUris
            // When nothing is there to send, the composer is left as it is.
            if (text.isEmpty() && forwards.isEmpty() && photos.isEmpty() && files.isEmpty()) return
            // With forwards pending, `replyTo` is cleared so the forwards do not go out as
            // replies. The saved reply is restored after the forwards, so only the final text
            // becomes the reply.
            _state.update { it.copy(composeText = "", pendingForward = emptyList(), pendingPhotoUris = emptyList(), pendingFileUris = emptyList(), mentionSuggestions = emptyList(), replyTo = if (forwards.isEmpty()) it.replyTo else null) }
            saveComposerDraft(chat.chatHash, "")
            wsClient.sendTyping(chat.chatHash, false)
            viewModelScope.launch(vmExceptionHandler) {
                val prefix = appContext.getString(R.string.message_forward_prefix_from)
                for (msg in forwards) {
                    // Each forwarded message becomes its own message, in order. A message that
                    // `ChatForward.buildPayload` cannot turn into a payload is skipped.
                    val payload = ChatForward.buildPayload(msg) ?: continue
                    sendText(chat, ChatForward.composeForwardedBody(payload, msg.senderName, s.forwardShowAttribution, prefix), payload.photoUrls)
                }
                if (forwards.isNotEmpty()) _state.update { st -> if (st.openChat?.chatHash == chat.chatHash && st.replyTo == null) st.copy(replyTo = s.replyTo) else st }
                // A send made of forwards only ends here.
                if (text.isEmpty() && photos.isEmpty() && files.isEmpty()) return@launch
                val tempId = newTempId()
                if (photos.isEmpty() && files.isEmpty()) {
                    sendText(chat, text, tempId = tempId)
                    return@launch
                }
                // While the attachments upload, the message already stands in the list as pending,
                // its bar fed from uploadProgress.
                _state.update { st ->
                    if (st.openChat?.chatHash != chat.chatHash) st
                    else st.copy(
                        messages = st.messages + ChatMessageUi(
                            messageHash = tempId,
                            senderHash = session.userHash,
                            senderName = session.userName,
                            text = text,
                            content = ChatMessageParser.parse(text, null),
                            createdAt = "",
                            isOutgoing = true,
                            isRead = false,
                            isPending = true,
                            clientTempId = tempId,
                        ),
                        sending = true,
                    )
                }
                // Uploads run one by one, and progress counts finished items over all items.
                // Example: 2 photos and 1 file give 1/3 and 2/3 after the photos, then (2 + 0.5) /
                // 3 ≈ 0.83 when the file is half done.
                val total = (photos.size + files.size).toFloat()
                runCatching {
                    val urls = photos.mapIndexed { i, uri ->
                        mediaUpload.uploadPhoto(appContext, uri).also { _uploadProgress.update { it + (tempId to (i + 1) / total) } }
                    }
                    val lines = files.mapIndexed { i, uri -> uploadFileLine(uri) { f -> _uploadProgress.update { it + (tempId to (photos.size + i + f) / total) } } }
                    // The body is the fcfile lines followed by the text, one per line. Photo URLs
                    // travel separately as the message's photos.
                    urls to (lines + listOfNotNull(text.takeIf { it.isNotEmpty() })).joinToString("\n")
                }.onSuccess { (urls, body) ->
                    _uploadProgress.update { ChatMessageListUpdates.clearUploadKeys(it, tempId) }
                    sendText(chat, body, urls, tempId)
                }.onFailure { e ->
                    _uploadProgress.update { ChatMessageListUpdates.clearUploadKeys(it, tempId) }
                    markSendFailed(tempId, UserFacingError.message(e.message))
                }
            }
        }

        /** Encrypts the file at [uri], uploads it over the socket and returns its fcfile line. */
        private suspend fun uploadFileLine(uri: Uri, onProgress: (Float) -> Unit): String {
            // Name and type come from the Uri when they can. Without a content type, the MIME type
            // is sniffed from the bytes, and the recorded size is the plaintext size.
            val resolver = appContext.contentResolver
            // A file gone since it was picked fails the message like an unreadable one.
            val bytes = withContext(Dispatchers.IO) { runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
                ?: throw IllegalStateException(appContext.getString(R.string.chats_file))
            val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "file"
            val mime = resolver.getType(uri) ?: ChatMediaSniff.mimeOf(bytes)
            val blob = withContext(Dispatchers.IO) { ChatFileCrypto.encryptBlob(bytes) }
            val url = wsClient.uploadEncryptedFileBytes(blob.ciphertext, name, onProgress, mime, 0)
            return ChatFileCrypto.buildFcFileLine(ChatFileCrypto.fileMetaJson(url, name, mime, bytes.size.toLong(), blob.keyB64, blob.ivB64))
        }

        /** A message that failed to go out is sent again under its temp id. */
        fun retryFailedMessage(msg: ChatMessageUi) {
            val chat = _state.value.openChat ?: return
            // The row turns pending before the resend starts, so a second tap sees it as not
            // failed.
            _state.update { s -> s.copy(messages = s.messages.map { if (it.messageHash == msg.messageHash) it.copy(sendFailed = false, isPending = true) else it }) }
            viewModelScope.launch(vmExceptionHandler) { retryFailedMessageBody(chat, msg) }
        }

        /** Deletes one message of the open chat for everyone, or only on this account ([forMe]). */
        fun deleteMessage(msg: ChatMessageUi, forMe: Boolean) {
            val chat = _state.value.openChat ?: return
            // Server hashes are deleted on the server with scope "me" or "everyone". A row that
            // only has a temp id is taken out of the outbox so it never goes out. The row leaves
            // the list in both cases.
            if (isServerMessageHash(msg.messageHash)) wsClient.deleteMessage(chat.chatHash, msg.messageHash, if (forMe) "me" else "everyone")
            else outbox.remove(msg.clientTempId ?: msg.messageHash)
            _state.update { it.copy(messages = ChatMessageListUpdates.applyDeleted(it.messages, msg.messageHash)) }
        }

        /** Blocks or unblocks the open one-to-one chat's peer; the composer follows the new state. */
        fun setOpenChatPeerBlocked(block: Boolean) {
            val chat = _state.value.openChat ?: return
            // Only the server call is made here; the state shown in the chat is not changed by
            // this method.
            if (chat.contactHash.isBlank()) return
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.setUserBlock(chat.contactHash, block) }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        /** Deletes the open chat on the server for this account, hides it from the list and closes it. */
        fun deleteOpenChat() {
            val chat = _state.value.openChat ?: return
            // Closing first saves the draft and burns read view-once messages. The chat is then
            // hidden on this device even if the server delete fails, and draft chats are only
            // hidden.
            closeChat()
            viewModelScope.launch(vmExceptionHandler) {
                chatLocalPrefs.markDeleted(chat.chatHash)
                if (!ChatDraft.isDraft(chat.chatHash)) {
                    runCatching { wsClient.deleteChatOnServer(chat.chatHash, null) }
                        .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                }
            }
        }

        /** Mutes or unmutes the open chat on the server, then in the list. */
        fun setOpenChatMuted(muted: Boolean) {
            val chat = _state.value.openChat ?: return
            viewModelScope.launch(vmExceptionHandler) {
                // The list row changes only when the server answers true; false leaves it
                // unchanged without an error.
                runCatching { wsClient.setMuted(chat.chatHash, muted) }
                    .onSuccess { ok ->
                        if (!ok) return@onSuccess
                        rawChats = rawChats.map { if (it.chatHash == chat.chatHash) it.copy(isMuted = muted) else it }
                        publishChats()
                    }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        private suspend fun sendOutboxItem(item: OutboxItem) {
            // The attempt is recorded before anything can fail. When the peer's keys are missing,
            // they are synced before deciding, so a peer just given keys can get an encrypted
            // message.
            outbox.markAttempt(item.tempId)
            if (item.peerUserHash.isNotEmpty() && E2eRuntime.get()?.canEncryptTo(item.peerUserHash) != true) {
                syncE2eKeys(item.peerUserHash)
            }
            val wireText = when (val d = E2eRuntime.decideOutgoing(item.peerUserHash, item.text, session.userHash)) {
                is SealDecision.Legacy -> d.plaintext
                is SealDecision.Encrypted -> d.wire
                is SealDecision.Blocked -> throw IllegalStateException(appContext.getString(R.string.e2e_blocked_pending))
            }
            wsClient.sendChatMessage(
                chatHash = item.chatHash,
                text = wireText,
                photoUrls = if (wireText == item.text) item.photoUrls else emptyList(),
                replyToMessageHash = item.replyTo,
                tempId = item.tempId,
                viewOnce = item.viewOnce,
                ttlSeconds = item.ttlSeconds,
                silent = false,
            )
        }

        /**
         * Sends every queued message again, oldest first; each stays queued until its message_sent
         * ack removes it. Stops at the first failure, so order is kept for the next reconnect.
         */
        internal suspend fun flushOutbox() {
            // Each item goes out in queue order. The loop stops when the socket is not ready or at
            // the first failure, leaving that item and the later ones queued.
            for (item in outbox.peekAll()) {
                if (!wsClient.isReady) return
                val ok = runCatching { sendOutboxItem(item) }.isSuccess
                if (!ok) return
            }
        }

        private fun markSendFailed(tempId: String, error: String?) {
            // A row is matched by `clientTempId` or by a `messageHash` equal to the temp id. A
            // null error keeps the error already shown.
            _state.update { s ->
                s.copy(
                    messages = s.messages.map { if (it.clientTempId == tempId || it.messageHash == tempId) it.copy(sendFailed = true) else it },
                    error = error ?: s.error,
                    sending = false,
                )
            }
        }

        /** An explicit hash wins; otherwise the message being replied to, if the server knows it. */
        private fun resolveReplyHash(explicit: String?): String? =
            explicit?.takeIf { it.isNotBlank() }
                ?: _state.value.replyTo?.messageHash?.takeIf { isServerMessageHash(it) }

        // ---- message actions ----

        fun loadOlderMessages() {
            val s = _state.value
            val chat = s.openChat ?: return
            // Nothing is loaded while a load runs, when the server said there is no more, or for a
            // draft chat. The flag is set before launching so a quick second call returns here.
            if (s.loadingOlderMessages || !s.messagesHasMore || ChatDraft.isDraft(chat.chatHash)) return
            _state.update { it.copy(loadingOlderMessages = true) }
            viewModelScope.launch(vmExceptionHandler) {
                // The offset counts server messages through
                // `ChatMessageListUpdates.serverMessageCount` instead of the list size.
                val offset = ChatMessageListUpdates.serverMessageCount(_state.value.messages)
                runCatching { wsClient.loadMessages(chat.chatHash, limit = CHAT_MESSAGES_PAGE_SIZE, offset = offset) }
                    .onSuccess { page ->
                        _state.update { st ->
                            if (st.openChat?.chatHash != chat.chatHash) return@update st.copy(loadingOlderMessages = false)
                            // Rows already shown are dropped from the page, and the rest go before
                            // the current list without an appear animation. If the chat changed,
                            // only the loading flag is cleared.
                            val known = st.messages.map { it.messageHash }.toSet()
                            val older = page.messages.filter { it.messageHash !in known }
                            st.copy(
                                messages = older + st.messages,
                                messagesHasMore = page.hasMore,
                                loadingOlderMessages = false,
                                skipAppearAnimationHashes = st.skipAppearAnimationHashes + older.map { it.messageHash },
                            )
                        }
                    }
                    .onFailure { e -> _state.update { it.copy(loadingOlderMessages = false, error = UserFacingError.message(e.message)) } }
            }
        }

        /** Reports unread incoming server messages as read and clears the chat's unread count. */
        internal fun markIncomingMessagesRead(chatHash: String, messages: List<ChatMessageUi>) {
            // Outgoing, system and already acknowledged rows are skipped, as are hashes that
            // `isServerMessageHash` rejects. The remaining rows are marked acknowledged only in
            // the chat that is open.
            val hashes = messages
                .filter { !it.isOutgoing && !it.isSystem && !it.readAckFromViewer && isServerMessageHash(it.messageHash) }
                .map { it.messageHash }
            if (hashes.isNotEmpty()) {
                wsClient.markIncomingMessagesRead(chatHash, hashes)
                _state.update { s ->
                    if (s.openChat?.chatHash != chatHash) s else s.copy(messages = ChatMappers.markReadAckFromViewer(s.messages, hashes))
                }
            }
            // The unread count is cleared even when no hash was reported, and the list is
            // published only when a count was above zero.
            if (rawChats.any { it.chatHash == chatHash && it.unreadCount > 0 }) {
                rawChats = rawChats.map { if (it.chatHash == chatHash) it.copy(unreadCount = 0) else it }
                publishChats()
            }
        }

        fun toggleMessageReaction(msg: ChatMessageUi, emoji: String) {
            val chat = _state.value.openChat ?: return
            // The server gets the toggle first, and the local row is then changed by guessing the
            // result.
            wsClient.sendMessageReaction(chat.chatHash, msg.messageHash, emoji)
            // Shown at once; the server's message_reaction_update replaces it.
            _state.update { s ->
                s.copy(messages = s.messages.map { m ->
                    if (m.messageHash != msg.messageHash) return@map m
                    val mine = m.reactions.firstOrNull { it.emoji == emoji }
                    // The cases below: no such emoji adds it with count 1 as mine. Mine at count 1
                    // removes it. Mine at count 3 becomes 2, not mine. Others' at count 2 becomes
                    // 3, mine.
                    val reactions = when {
                        mine == null -> m.reactions + MessageReactionUi(emoji = emoji, count = 1, reactedByMe = true)
                        mine.reactedByMe && mine.count <= 1 -> m.reactions - mine
                        mine.reactedByMe -> m.reactions.map { if (it === mine) it.copy(count = it.count - 1, reactedByMe = false) else it }
                        else -> m.reactions.map { if (it === mine) it.copy(count = it.count + 1, reactedByMe = true) else it }
                    }
                    m.copy(reactions = reactions)
                })
            }
        }

        fun sendBotCallback(msg: ChatMessageUi, callbackData: String) {
            val chat = _state.value.openChat ?: return
            wsClient.sendBotCallbackQuery(chat.chatHash, msg.messageHash, callbackData)
        }

        /**
         * Marks a self-destructing message viewed; it burns once its TTL has passed, a view-once
         * message when the room is closed ([closeChat]).
         */
        fun revealSelfDestructMessage(msg: ChatMessageUi) {
            val chat = _state.value.openChat ?: return
            // A row already viewed or burned is left alone, so a second reveal starts no second
            // timer.
            if (msg.viewedAt != null || msg.isBurned) return
            _state.update { s ->
                s.copy(messages = s.messages.map { if (it.messageHash == msg.messageHash) it.copy(viewedAt = LocalDateTime.now().toString()) else it })
            }
            if (msg.viewOnce) return
            viewModelScope.launch(vmExceptionHandler) {
                // Example: a TTL of 15 waits 15 000 ms; a missing or negative TTL burns at once.
                // The row is burned locally even if the server burn fails.
                delay((msg.ttlSeconds ?: 0).coerceAtLeast(0) * 1000L)
                runCatching { wsClient.burnMessage(chat.chatHash, msg.messageHash) }
                _state.update { s -> s.copy(messages = ChatMessageListUpdates.applyBurned(s.messages, msg.messageHash)) }
            }
        }

        fun downloadMessageAttachment(msg: ChatMessageUi) {
            viewModelScope.launch(vmExceptionHandler) { downloadMessageAttachmentNow(msg) }
        }

        fun startMessageSelection(messageHash: String) {
            _state.update { it.copy(messageSelectionActive = true, selectedMessageHashes = setOf(messageHash)) }
        }

        fun toggleMessageSelection(messageHash: String) {
            _state.update { s ->
                val next = if (messageHash in s.selectedMessageHashes) s.selectedMessageHashes - messageHash else s.selectedMessageHashes + messageHash
                // Removing the last selected hash also ends selection mode.
                s.copy(selectedMessageHashes = next, messageSelectionActive = next.isNotEmpty())
            }
        }

        fun clearMessageSelection() {
            _state.update { it.copy(messageSelectionActive = false, selectedMessageHashes = emptySet()) }
        }

        /** Own messages (and others' where allowed) are deleted for everyone, the rest only for me. */
        fun deleteSelectedMessages() {
            val s = _state.value
            val chat = s.openChat ?: return
            val selected = s.messages.filter { it.messageHash in s.selectedMessageHashes }
            selected.forEach { m ->
                val scope = if (m.isOutgoing || s.canDeleteOthersMessages) "everyone" else "me"
                if (isServerMessageHash(m.messageHash)) wsClient.deleteMessage(chat.chatHash, m.messageHash, scope)
                else outbox.remove(m.clientTempId ?: m.messageHash)
            }
            _state.update { st ->
                st.copy(
                    messages = selected.fold(st.messages) { acc, m -> ChatMessageListUpdates.applyDeleted(acc, m.messageHash) },
                    messageSelectionActive = false,
                    selectedMessageHashes = emptySet(),
                )
            }
        }

        fun openForwardMessage(msg: ChatMessageUi) {
            _state.update { it.copy(forwardMessage = msg, forwardMessages = listOf(msg)) }
        }

        fun openForwardSelectedMessages() {
            _state.update { s ->
                val selected = s.messages.filter { it.messageHash in s.selectedMessageHashes }
                // The picker gets the first selected message as its single message along with the
                // whole selection, and selection mode ends.
                s.copy(forwardMessage = selected.firstOrNull(), forwardMessages = selected, messageSelectionActive = false, selectedMessageHashes = emptySet())
            }
        }

        fun cancelPendingForward() {
            _state.update { it.copy(pendingForward = emptyList()) }
        }

        fun setForwardShowAttribution(show: Boolean) {
            _state.update { it.copy(forwardShowAttribution = show) }
        }

        /** Closes the forward chat picker without forwarding. */
        fun closeForwardPicker() {
            _state.update { it.copy(forwardMessage = null, forwardMessages = emptyList()) }
        }

        /** One chat picked: it opens with the messages waiting above its composer. */
        fun forwardToChat(chat: ChatListItemUi) {
            val messages = _state.value.forwardMessages
            // The picker closes and the chat opens before the forwards are set, so they wait above
            // that chat's composer until `sendMessage`.
            closeForwardPicker()
            openChat(chat)
            _state.update { it.copy(pendingForward = messages) }
        }

        /** Several chats picked: the messages go out to each of them at once, in their order. */
        fun forwardToChats(chatHashes: List<String>) {
            val s = _state.value
            // Hashes not in `rawChats` are dropped. The state is read once before the picker
            // closes, because closing empties `forwardMessages`.
            val targets = chatHashes.mapNotNull { h -> rawChats.firstOrNull { it.chatHash == h } }
            closeForwardPicker()
            viewModelScope.launch(vmExceptionHandler) {
                targets.forEach { chat ->
                    s.forwardMessages.forEach { m -> sendText(chat, forwardText(m, s.forwardShowAttribution), m.content.photos) }
                }
            }
        }

        /** A forwarded message's text, under a "forwarded from" line while attribution is on. */
        private fun forwardText(msg: ChatMessageUi, showAttribution: Boolean): String {
            val body = msg.content.text.ifBlank { msg.text }
            return if (showAttribution) appContext.getString(R.string.message_forward_prefix_from, msg.senderName) + "\n" + body else body
        }

        fun startAudioCall() = startCall("audio")

        fun startVideoCall() = startCall("video")

        private fun startCall(media: String) {
            val chat = _state.value.openChat ?: return
            // Only 1:1 chats can be called; calls from groups and the self chat are ignored.
            if (chat.isGroup || chat.isSelfChat) return
            ChatCallManager.startOutgoing(
                chatHash = chat.chatHash,
                peerHash = chat.contactHash,
                peerName = chat.name,
                media = media,
                peerAvatarUrl = chat.avatarUrl,
                peerAvatarColor = chat.avatarColor,
                peerAvatarLetters = chat.avatarLetters,
            )
        }

        // ---- appearance ----

        fun openChatAppearanceEditor() {
            val chat = _state.value.openChat ?: return
            _state.update { it.copy(showChatAppearanceEditor = true) }
            // The editor opens at once, and preferences are fetched only when the open chat has
            // none loaded.
            if (_state.value.chatPreferences != null) return
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.getChatPreferences(chat.chatHash) }
                    .onSuccess { prefs -> _state.update { it.copy(chatPreferences = prefs) } }
            }
        }

        fun closeChatAppearanceEditor() {
            _state.update { it.copy(showChatAppearanceEditor = false) }
        }

        fun saveChatAppearance(themePreset: String?, wallpaperUrl: String?) {
            val chat = _state.value.openChat ?: return
            // `savingChatAppearance` is cleared after either outcome, but the editor closes only
            // on success.
            _state.update { it.copy(savingChatAppearance = true) }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.setChatPreferences(chat.chatHash, themePreset, wallpaperUrl) }
                    .onSuccess { prefs -> _state.update { it.copy(chatPreferences = prefs, showChatAppearanceEditor = false) } }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                _state.update { it.copy(savingChatAppearance = false) }
            }
        }

        /**
         * Imports the Telegram sticker pack a t.me/addstickers/<name> link names into the user's
         * collection; any other text asks for the link. The result shows in the snackbar.
         */
        fun importTelegramStickerPack(url: String) {
            val name = TELEGRAM_STICKER_LINK.find(url.trim())?.groupValues?.get(1)
            if (name == null) {
                _state.update { it.copy(snackbar = ChatsSnackbar(appContext.getString(R.string.chats_attach_telegram_stickers_url_required))) }
                return
            }
            viewModelScope.launch(vmExceptionHandler) {
                // A count above zero shows the message with that count, zero shows the message
                // without a count, and any failure shows the failure message.
                val message = runCatching { mediaUpload.importTelegramStickerPack(name) }.fold(
                    { added ->
                        if (added > 0) appContext.getString(R.string.chats_attach_telegram_stickers_success_count, added)
                        else appContext.getString(R.string.chats_attach_telegram_stickers_success)
                    },
                    { appContext.getString(R.string.chats_attach_telegram_stickers_failed) },
                )
                _state.update { it.copy(snackbar = ChatsSnackbar(message)) }
            }
        }

        /** Uploads a picked wallpaper image and returns its URL. */
        suspend fun uploadChatWallpaper(uri: Uri?): String =
            mediaUpload.uploadPhoto(appContext, requireNotNull(uri) { "no wallpaper picked" })

        // ---- E2E ----

        /** Banner state of the open 1:1 chat from the peer's known devices. */
        internal fun refreshE2eBanner() {
            val chat = _state.value.openChat
            val svc = E2eRuntime.get()
            // Groups, the self chat, no open chat, or no E2E runtime all give the plain banner
            // with no fingerprint.
            if (chat == null || chat.isGroup || chat.isSelfChat || svc == null) {
                _state.update { it.copy(e2eUi = ChatE2eUiState.LEGACY, e2eFingerprint = "") }
                return
            }
            val ui = svc.peers.conversationState(chat.contactHash)
            // The fingerprint shown is the one of the first device known for the peer, or empty
            // when none is known.
            val fingerprint = svc.peers.devicesForUser(chat.contactHash).firstOrNull()?.fingerprint().orEmpty()
            _state.update { it.copy(e2eUi = ui, e2eFingerprint = fingerprint) }
        }

        /** Marks every known device of the open chat's peer as verified. */
        fun verifyOpenChatDevice() {
            val chat = _state.value.openChat ?: return
            val svc = E2eRuntime.get() ?: return
            // Every device listed for the peer is marked, then the store is saved on the IO
            // dispatcher before the banner is rebuilt.
            svc.peers.allForUser(chat.contactHash).forEach { svc.peers.markVerified(chat.contactHash, it.deviceId) }
            viewModelScope.launch(vmExceptionHandler) {
                withContext(Dispatchers.IO) { E2eSecurityStore(appContext).save(svc) }
                refreshE2eBanner()
            }
        }

        /** Announces keys to and for [peerHash] and reads the exchange inbox for the peer's keys. */
        internal suspend fun syncE2eKeys(peerHash: String) {
            if (peerHash.isBlank()) return
            // `missing` is computed before the exchange, so the inbox poll is forced only when
            // encryption to the peer was not possible at the start.
            val missing = E2eRuntime.get()?.canEncryptTo(peerHash) != true
            val client = DveExchangeClient(httpClient, session.userHash)
            withContext(Dispatchers.IO) {
                // `coroutineScope` waits for everything `announceE2eKeys` starts before the inbox
                // is polled.
                coroutineScope { announceE2eKeys(peerHash, this@ChatsViewModel, client, missing) }
                client.pollInbox(force = missing)
            }
            // Rows are decrypted again with any new keys. The list is replaced only if the result
            // is a new list of the same size, so rows added or removed meanwhile are not
            // overwritten.
            ChatMappers.rematerializeE2e(_state.value.messages).let { next ->
                _state.update { s -> if (next !== s.messages && s.messages.size == next.size) s.copy(messages = next) else s }
            }
            refreshE2eBanner()
        }

        private suspend fun syncChatKeys(chatHash: String) {
            // Unknown chats, groups and the self chat have no peer keys to sync.
            val chat = rawChats.firstOrNull { it.chatHash == chatHash } ?: return
            if (!chat.isGroup && !chat.isSelfChat) syncE2eKeys(chat.contactHash)
        }

        private fun fanoutOwnHistory() {
            // Runs on the IO dispatcher, detached from the caller's send.
            viewModelScope.launch(Dispatchers.IO + vmExceptionHandler) { fanoutOwnHistoryNow() }
        }

        // ---- pushes ----

        internal fun onNewMessagePush(data: JSONObject) {
            // Each push gets its own coroutine. Batching happens in `onNewMessagePushBody`.
            viewModelScope.launch(vmExceptionHandler) { onNewMessagePushBody(data) }
        }

        private suspend fun flushNewMessages() {
            // Messages queued while a flush ran (it suspends) are flushed by the same job.
            do flushPendingAfterDelay() while (pendingNewMessages.isNotEmpty())
        }

        /** Applies the batched pushes: chat rows first, then the open chat's message list. */
        internal suspend fun flushPendingNewMessages() {
            // The batch is copied and the queue cleared first, so pushes that arrive while this
            // runs go into the next pass.
            val batch = pendingNewMessages.toList()
            pendingNewMessages.clear()
            if (batch.isEmpty()) return
            val openHash = _state.value.openChat?.chatHash
            var unknownChat = false
            for ((chatHash, msg) in batch) {
                // A message for a chat not in the list is skipped here; one `refresh` at the end
                // loads the list with that chat.
                if (rawChats.none { it.chatHash == chatHash }) {
                    unknownChat = true
                    continue
                }
                unmarkChatDeleted(chatHash)
                // Unread counts come with the client's list (ChatMappers.applyNewMessage), once per message.
                // The row is changed in the list as it stands after the suspending unmark, so a list
                // the client handed on meanwhile is kept.
                rawChats = rawChats.map { chat ->
                    if (chat.chatHash != chatHash) chat
                    else chat.copy(
                        lastMessage = ChatMessageParser.previewLabel(msg.content, msg.text),
                        lastMessageTime = msg.createdAt.ifBlank { chat.lastMessageTime },
                        lastMessageTs = System.currentTimeMillis() / 1000L,
                        lastMessageSenderHash = msg.senderHash,
                        lastMessageOutgoing = msg.isOutgoing,
                        lastMessageIsRead = msg.isOutgoing && msg.isRead,
                    )
                }
            }
            publishChats()
            // Messages for the chat open when the flush started; the `update` below checks that it
            // is still open.
            val forOpen = batch.filter { it.chatHash == openHash }.map { it.message }
            if (openHash != null && forOpen.isNotEmpty()) {
                var merged: List<ChatMessageUi>? = null
                _state.update { s ->
                    merged = null
                    if (s.openChat?.chatHash != openHash) return@update s
                    val next = ChatMessageListUpdates.appendPushed(s.messages, forOpen)
                    merged = next
                    // An incoming message clears the typing indicator; a batch of only own
                    // messages keeps it.
                    s.copy(messages = next, peerTyping = if (forOpen.any { !it.isOutgoing }) false else s.peerTyping)
                }
                merged?.let {
                    chatMessagesCache.save(openHash, it)
                    markIncomingMessagesRead(openHash, forOpen)
                }
            }
            if (unknownChat) refresh()
        }

        /**
         * Edits, deletions, burns and reactions wait for a running new-message flush, so a change
         * never reaches the list before the message it changes.
         */
        internal fun queueListMutation(data: JSONObject) {
            viewModelScope.launch(vmExceptionHandler) {
                // `join` returns at once when no flush job exists or it has finished.
                flushNewMessagesJob?.join()
                applyListMutation(data)
            }
        }

        private suspend fun applyListMutation(data: JSONObject) {
            val chatHash = data.optString("chat_hash").trim()
            val messageHash = data.optString("message_hash").trim()
            // Changes apply only to the open chat. A push without `chat_hash` counts as belonging
            // to it.
            val open = _state.value.openChat ?: return
            if (chatHash.isNotEmpty() && chatHash != open.chatHash) return
            var changed: List<ChatMessageUi>? = null
            _state.update { s ->
                val next = when (data.optString("type")) {
                    "message_edited" -> {
                        val raw = data.optString("message")
                        // The sender comes from the push, otherwise from the row being edited; it
                        // is needed to decrypt an "fce2e:" text, and any other text is used as it
                        // is.
                        val sender = data.optString("sender_hash").ifBlank { s.messages.firstOrNull { it.messageHash == messageHash }?.senderHash.orEmpty() }
                        val text = if (raw.startsWith("fce2e:")) E2eRuntime.decodeIncoming(raw, sender).first else raw
                        ChatMessageListUpdates.applyEdited(
                            s.messages,
                            messageHash,
                            text,
                            data.optJSONArray("photos"),
                            ChatMappers.parseReplyMarkup(data.optJSONObject("reply_markup")),
                            markupUpdated = data.has("reply_markup"),
                        )
                    }
                    "message_deleted", "message_deleted_for_me" -> ChatMessageListUpdates.applyDeleted(s.messages, messageHash)
                    "message_burned" -> ChatMessageListUpdates.applyBurned(s.messages, messageHash)
                    "message_reaction_update" -> ChatMappers.applyReactionUpdate(s.messages, messageHash, data.optJSONArray("reactions"), session.userHash)
                    else -> s.messages
                }
                // The identity check skips the state write and the cache save when nothing
                // changed.
                if (next === s.messages) s else { changed = next; s.copy(messages = next) }
            }
            changed?.let { chatMessagesCache.save(open.chatHash, it) }
        }

        /** message_sent: binds the server hash to the pending row and takes it out of the outbox. */
        internal fun onMessageSentAck(data: JSONObject) {
            // The temp id falls back to `client_message_id`. An ack without either is ignored.
            val tempId = data.optString("temp_id").ifBlank { data.optString("client_message_id") }.trim()
            val serverHash = data.optString("message_hash").trim()
            if (tempId.isEmpty()) return
            // The item leaves the outbox even when its row is not in the list, for example after
            // the chat was closed.
            outbox.remove(tempId)
            var saved: List<ChatMessageUi>? = null
            _state.update { s ->
                val next = ChatMessageListUpdates.applyAck(s.messages, tempId, serverHash)
                // `sending` is cleared in both cases; the cache is saved only when a row was
                // bound.
                if (next === s.messages) s.copy(sending = false)
                else { saved = next; s.copy(messages = next, sending = false) }
            }
            val open = _state.value.openChat
            if (saved != null && open != null) viewModelScope.launch(vmExceptionHandler) { chatMessagesCache.save(open.chatHash, saved!!) }
        }

        internal fun onMessageReadPush(data: JSONObject) {
            val chatHash = data.optString("chat_hash").trim()
            // Both the single `message_hash` and the `message_hashes` array are read. For example,
            // "m1" plus ["m2", ""] gives [m1, m2], since blanks are dropped.
            val hashes = buildList {
                data.optString("message_hash").trim().takeIf { it.isNotEmpty() }?.let(::add)
                data.optJSONArray("message_hashes")?.let { arr -> for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let(::add) }
            }
            if (chatHash.isNotEmpty()) {
                // The list row is marked as read whenever a chat hash is present, even when the
                // chat is not open.
                rawChats = ChatMappers.applyChatListOutgoingRead(rawChats, chatHash)
                publishChats()
            }
            _state.update { s ->
                if (s.openChat == null || (chatHash.isNotEmpty() && s.openChat.chatHash != chatHash)) return@update s
                // Without hashes every outgoing message of the chat counts as read.
                val next = if (hashes.isEmpty()) s.messages.map { if (it.isOutgoing) it.copy(isRead = true) else it }
                else hashes.fold(s.messages) { acc, h -> ChatMappers.applyOutgoingRead(acc, h) }
                s.copy(messages = next)
            }
        }

        internal fun onTypingPush(data: JSONObject) {
            val chatHash = data.optString("chat_hash").trim()
            val userHash = data.optString("user_hash").trim()
            // The user's own echoes and typing in other chats are ignored.
            if (userHash == session.userHash) return
            if (_state.value.openChat?.chatHash != chatHash) return
            val typing = data.optBoolean("is_typing")
            _state.update { it.copy(peerTyping = typing) }
            typingResetJob?.cancel()
            // A lost "stopped" notice must not leave the indicator on; typing is resent every 4 s.
            if (typing) typingResetJob = viewModelScope.launch(vmExceptionHandler) {
                // If no further typing push comes, the indicator goes off 6 s after the last one.
                delay(6_000)
                _state.update { it.copy(peerTyping = false) }
            }
        }

        internal fun onMessageActionErrorPush(data: JSONObject) {
            val message = data.optString("message").ifBlank { data.optString("error") }
            val tempId = data.optString("temp_id").ifBlank { data.optString("client_message_id") }.trim()
            // An error carrying a temp id removes the item from the outbox and marks the row
            // failed; a blank message keeps the error already shown. Without a temp id, only a
            // non-blank message is shown.
            if (tempId.isNotEmpty()) {
                outbox.remove(tempId)
                markSendFailed(tempId, message.ifBlank { null })
            } else if (message.isNotBlank()) {
                _state.update { it.copy(error = message) }
            }
        }

        internal fun onBotCallbackAnswered(data: JSONObject) {
            // Uses `text`, otherwise `message`. A blank answer shows nothing.
            val text = data.optString("text").ifBlank { data.optString("message") }.trim()
            if (text.isNotEmpty()) _state.update { it.copy(snackbar = ChatsSnackbar(message = text)) }
        }

        internal fun onUserStatusPush(data: JSONObject) {
            val userHash = data.optString("user_hash").trim()
            if (userHash.isEmpty()) return
            val online = data.optBoolean("is_online")
            val lastSeen = data.optString("last_seen").takeIf { it.isNotBlank() }
            // Only 1:1 rows of that user change, matched without case. A blank `last_seen` keeps
            // the old value.
            rawChats = rawChats.map {
                if (it.isGroup || !it.contactHash.equals(userHash, ignoreCase = true)) it
                else it.copy(isOnline = online, contactLastSeen = lastSeen ?: it.contactLastSeen)
            }
            publishChats()
        }

        // ---- nearby ----

        /** An incoming BLE message goes to the peer's 1:1 chat (a draft chat if there is none yet). */
        internal suspend fun onNearbyInbound(event: NearbyInboundEvent) {
            val peer = event.senderUserHash.trim()
            if (peer.isEmpty()) return
            // The draft chat is added first, so the lookup below finds a row for a peer seen for
            // the first time.
            ensureNearbyDraftChat(peer)
            val chat = rawChats.firstOrNull { !it.isGroup && it.contactHash.equals(peer, ignoreCase = true) } ?: return
            // The sender's millisecond timestamp is shown in the device's time zone.
            val time = java.time.Instant.ofEpochMilli(event.timestampMs).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime()
            val content = ChatMessageParser.parse(event.text, null)
            val incoming = ChatMessageUi(
                messageHash = event.messageId,
                senderHash = peer,
                senderName = chat.name,
                text = content.text.ifBlank { ChatMessageParser.previewLabel(content, event.text) },
                content = content,
                createdAt = String.format("%02d:%02d", time.hour, time.minute),
                dayYmd = time.toLocalDate().toString(),
                isOutgoing = false,
                isRead = true,
                transport = "ble_direct",
                deliveredViaNearby = true,
            )
            // The chat row is passed wrapped in a `Ref.ObjectRef` to `saveChatMessages` and
            // `appendNearbyInbound`.
            val ref = Ref.ObjectRef<ChatListItemUi>().apply { element = chat }
            // A message for the open chat is appended to the list. For any other chat, it is
            // stored through `appendNearbyInbound` and the unread count goes up by one.
            if (_state.value.openChat?.chatHash == chat.chatHash) {
                _state.update { s -> s.copy(messages = ChatMessageListUpdates.appendPushed(s.messages, listOf(incoming))) }
                saveChatMessages(ref)
            } else {
                appendNearbyInbound(ref, incoming)
                rawChats = rawChats.map { if (it.chatHash == chat.chatHash) it.copy(unreadCount = it.unreadCount + 1) else it }
            }
            rawChats = rawChats.map {
                if (it.chatHash != chat.chatHash) it
                else it.copy(lastMessage = incoming.text, lastMessageTime = incoming.createdAt, lastMessageTs = event.timestampMs / 1000L, lastMessageOutgoing = false)
            }
            publishChats()
        }

        /** Delivery status of a message sent over BLE, matched by its temp id. */
        internal fun onNearbyAck(messageId: String, status: String) {
            val id = messageId.trim()
            if (id.isEmpty()) return
            // "delivered", "ok" and "read", in any case, count as delivered and any other status
            // marks the row failed. Only "read" sets `isRead`, and a row already read stays read.
            val delivered = status.equals("delivered", ignoreCase = true) || status.equals("ok", ignoreCase = true) || status.equals("read", ignoreCase = true)
            _state.update { s ->
                s.copy(messages = s.messages.map { m ->
                    if (m.messageHash != id && m.clientTempId != id) m
                    else if (delivered) m.copy(isPending = false, sendFailed = false, deliveredViaNearby = true, transport = "ble_direct", isRead = status.equals("read", ignoreCase = true) || m.isRead)
                    else m.copy(sendFailed = true)
                })
            }
        }

        /** Adds a local draft chat for a nearby peer that has no chat in the list yet. */
        internal fun ensureNearbyDraftChat(peerUserHash: String) {
            val peer = peerUserHash.trim()
            // Nothing is added for a blank peer or for one that already has a 1:1 row.
            if (peer.isEmpty() || rawChats.any { !it.isGroup && it.contactHash.equals(peer, ignoreCase = true) }) return
            val state = BleExperimentalController.get(appContext).uiState.value
            // The connected peer's name is used only when it belongs to this peer and is not
            // blank; otherwise the first 8 characters of the hash are used.
            val name = state.connectedPeerName?.takeIf { state.connectedPeerUserHash.equals(peer, ignoreCase = true) && it.isNotBlank() } ?: peer.take(8)
            rawChats = listOf(
                ChatListItemUi(
                    chatHash = ChatDraft.chatHashForPeer(peer),
                    contactHash = peer,
                    name = name,
                    avatarLetters = name.take(2).uppercase(),
                    avatarColor = "#7c3aed",
                    avatarUrl = "",
                    isOnline = true,
                    unreadCount = 0,
                    lastMessage = "",
                    lastMessageTime = "",
                    lastMessageTs = System.currentTimeMillis() / 1000L,
                    lastMessageSenderHash = "",
                    lastMessageOutgoing = false,
                    lastMessageIsRead = true,
                    isGroup = false,
                    isSelfChat = false,
                    groupAvatarUrl = "",
                )
            ) + rawChats
            publishChats()
        }

        // ---- groups, admins ----

        private suspend fun loadGroupInfo(chatHash: String) {
            // `groupInfoLoading` is cleared after either outcome; failures show as the screen
            // error.
            _state.update { it.copy(groupInfoLoading = true) }
            runCatching { wsClient.getGroupInfo(chatHash) }
                .onSuccess { info -> _state.update { it.copy(groupInfo = info) } }
                .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            _state.update { it.copy(groupInfoLoading = false) }
        }

        fun openCreateGroupDialog() {
            _state.update { it.copy(showCreateGroupDialog = true) }
        }

        fun closeCreateGroupDialog() {
            _state.update { it.copy(showCreateGroupDialog = false) }
        }

        /**
         * Creates the group or channel and opens it; a public one then gets [customInviteCode] as
         * its link when one was typed.
         */
        fun createGroup(title: String, isPublic: Boolean, isChannel: Boolean, description: String, customInviteCode: String) {
            _state.update { it.copy(creatingGroup = true) }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching {
                    // The dialog closes only on success. A failed custom invite shows an error,
                    // but the group stays created and open.
                    if (isChannel) wsClient.createChannel(title, isPublic, description)
                    else wsClient.createGroup(title, isPublic, description)
                }.onSuccess { chat ->
                    _state.update { it.copy(showCreateGroupDialog = false) }
                    addChatAndOpen(chat, null)
                    if (isPublic && customInviteCode.isNotBlank()) {
                        runCatching { wsClient.groupSetCustomInvite(chat.chatHash, customInviteCode) }
                            .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                    }
                }.onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                _state.update { it.copy(creatingGroup = false) }
            }
        }

        fun openGroupAdmins(chat: ChatListItemUi) {
            _state.update { it.copy(showGroupAdmins = true, groupAdminsChat = chat) }
            viewModelScope.launch(vmExceptionHandler) { loadGroupInfo(chat.chatHash) }
        }

        fun closeGroupAdmins() {
            _state.update { it.copy(showGroupAdmins = false, groupAdminsChat = null, showAddAdminPicker = false, showTransferOwnershipPicker = false, adminPermissionsTarget = null) }
        }

        fun openAddAdminPicker() {
            val chat = _state.value.groupAdminsChat ?: return
            _state.update { it.copy(showAddAdminPicker = true) }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.getGroupMembers(chat.chatHash) }.onSuccess { members ->
                    val admins = _state.value.groupInfo?.admins.orEmpty().map { it.userHash }.toSet()
                    // Candidates are members other than the user who are not already admins, as
                    // `groupInfo` lists them.
                    _state.update { it.copy(groupMemberCandidates = members.filter { m -> !m.isSelf && m.userHash !in admins }) }
                }.onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        fun closeAddAdminPicker() {
            _state.update { it.copy(showAddAdminPicker = false) }
        }

        fun pickNewAdminCandidate(member: GroupMemberUi) {
            _state.update {
                it.copy(
                    showAddAdminPicker = false,
                    adminPermissionsTarget = AdminPermissionsTarget(
                        userHash = member.userHash,
                        name = member.name,
                        avatar = member.avatar,
                        avatarColor = member.avatarColor,
                        avatarUrl = member.avatarUrl,
                        isNew = true,
                        permissions = AdminPermissionsUi(),
                    ),
                )
            }
        }

        fun openAdminPermissions(admin: GroupAdminUi) {
            _state.update {
                it.copy(
                    adminPermissionsTarget = AdminPermissionsTarget(
                        userHash = admin.userHash,
                        name = admin.name,
                        avatar = admin.avatar,
                        avatarColor = admin.avatarColor,
                        avatarUrl = admin.avatarUrl,
                        isNew = false,
                        permissions = admin.permissions,
                    ),
                )
            }
        }

        fun closeAdminPermissions() {
            _state.update { it.copy(adminPermissionsTarget = null) }
        }

        private fun adminAction(action: suspend (chatHash: String, target: AdminPermissionsTarget) -> Boolean) {
            // Without an admins chat and a target, nothing happens. An answer of false keeps the
            // dialog open and skips the reload.
            val chat = _state.value.groupAdminsChat ?: return
            val target = _state.value.adminPermissionsTarget ?: return
            _state.update { it.copy(savingAdminAction = true) }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { action(chat.chatHash, target) }
                    .onSuccess { ok ->
                        if (ok) {
                            _state.update { it.copy(adminPermissionsTarget = null) }
                            loadGroupInfo(chat.chatHash)
                        }
                    }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                _state.update { it.copy(savingAdminAction = false) }
            }
        }

        fun saveAdminPermissions(permissions: AdminPermissionsUi) = adminAction { chatHash, target ->
            if (target.isNew) wsClient.setAdmin(chatHash, target.userHash, permissions)
            else wsClient.updateAdminPermissions(chatHash, target.userHash, permissions)
        }

        fun revokeCurrentAdmin() = adminAction { chatHash, target -> wsClient.revokeAdmin(chatHash, target.userHash) }

        fun openTransferOwnershipPicker() {
            _state.update { it.copy(showTransferOwnershipPicker = true) }
        }

        fun closeTransferOwnershipPicker() {
            _state.update { it.copy(showTransferOwnershipPicker = false) }
        }

        fun transferOwnership(userHash: String) {
            val chat = _state.value.groupAdminsChat ?: return
            _state.update { it.copy(savingAdminAction = true, showTransferOwnershipPicker = false) }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { wsClient.transferOwnership(chat.chatHash, userHash) }
                    .onSuccess { ok -> if (ok) { loadGroupInfo(chat.chatHash); refresh() } }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
                _state.update { it.copy(savingAdminAction = false) }
            }
        }

        private fun groupSettingsAction(action: suspend (chatHash: String) -> Unit) {
            // Errors go to `groupSettingsInviteError` instead of the screen error, and group info
            // is reloaded only on success.
            val chat = _state.value.groupSettingsChat ?: return
            _state.update { it.copy(groupSettingsSaving = true, groupSettingsInviteError = null) }
            viewModelScope.launch(vmExceptionHandler) {
                runCatching { action(chat.chatHash) }
                    .onSuccess { loadGroupInfo(chat.chatHash) }
                    .onFailure { e -> _state.update { it.copy(groupSettingsInviteError = UserFacingError.message(e.message)) } }
                _state.update { it.copy(groupSettingsSaving = false) }
            }
        }

        fun openGroupSettings(chat: ChatListItemUi) {
            _state.update { it.copy(showGroupSettings = true, groupSettingsChat = chat, groupSettingsInviteError = null) }
            viewModelScope.launch(vmExceptionHandler) {
                loadGroupInfo(chat.chatHash)
                runCatching { wsClient.getGroupMembers(chat.chatHash) }
                    .onSuccess { members -> _state.update { it.copy(groupSettingsMembers = members) } }
                    .onFailure { e -> _state.update { it.copy(error = UserFacingError.message(e.message)) } }
            }
        }

        fun closeGroupSettings() {
            _state.update { it.copy(showGroupSettings = false, groupSettingsChat = null, groupSettingsInviteError = null) }
        }

        fun saveGroupName(name: String) = groupSettingsAction { chatHash ->
            if (wsClient.groupUpdateName(chatHash, name.trim())) {
                rawChats = rawChats.map { if (it.chatHash == chatHash) it.copy(name = name.trim()) else it }
                publishChats()
            }
        }

        fun setGroupPublic(isPublic: Boolean) = groupSettingsAction { chatHash -> wsClient.groupSetPublic(chatHash, isPublic) }

        fun setSubscribersVisible(visible: Boolean) = groupSettingsAction { chatHash -> wsClient.groupSetSubscribersVisible(chatHash, visible) }

        fun regenGroupInvite() = groupSettingsAction { chatHash -> wsClient.groupRegenInvite(chatHash) }

        fun saveCustomGroupInvite(code: String) = groupSettingsAction { chatHash -> wsClient.groupSetCustomInvite(chatHash, code.trim()) }

        fun kickGroupSettingsMember(userHash: String) = groupSettingsAction { chatHash ->
            if (wsClient.groupRemoveMember(chatHash, userHash)) {
                _state.update { it.copy(groupSettingsMembers = it.groupSettingsMembers.filter { m -> m.userHash != userHash }) }
            }
        }



        private suspend fun onNewMessagePushBody(data: JSONObject) {
            val chatHash = data.optString("chat_hash").trim()
            val message = ChatMappers.parseMessageFromPush(data, session.userHash) ?: return
            val openChat = _state.value.openChat
            // An alert is shown for others' messages when the app is in the background or another
            // chat (or none) is open.
            val shouldAlert = !message.isOutgoing &&
                (!FlowChatAppState.isInForeground() || openChat?.chatHash != chatHash)
            // The name falls back from the push field to the parsed sender (a "?" counts as no
            // name), then the message's chat, then the app name. It stays empty when no alert is shown.
            val senderName = if (shouldAlert) {
                data.optString("sender_name").takeIf { it.isNotBlank() }
                    ?: message.senderName.takeIf { it.isNotBlank() && it != "?" }
                    ?: rawChats.firstOrNull { it.chatHash == chatHash }?.name
                    ?: "FlowChat"
            } else {
                ""
            }
            val preview = if (shouldAlert) ChatMessageParser.previewLabel(message.content, message.text) else ""
            // `pendingNewMessages` and the flush job are touched only on the main thread here.
            withContext(Dispatchers.Main.immediate) {
                if (chatHash.isNotEmpty()) {
                    viewModelScope.launch(vmExceptionHandler) { syncChatKeys(chatHash) }
                }
                if (shouldAlert) {
                    ChatMessageNotification.show(appContext, senderName, preview, chatHash)
                }
                if (message.messageHash.isNotEmpty()) {
                    liveMessageHashes.add(message.messageHash)
                }
                pendingNewMessages.add(PendingPushMessage(chatHash, message))
                // A flush already running picks up this message through the loop in
                // `flushNewMessages`, so only one flush job runs at a time.
                val flushJob = flushNewMessagesJob
                if (flushJob == null || !flushJob.isActive) {
                    flushNewMessagesJob = viewModelScope.launch(vmExceptionHandler) {
                        flushNewMessages()
                    }
                }
            }
        }

        private suspend fun retryFailedMessageBody(chat: ChatListItemUi, msg: ChatMessageUi) {
            runCatching {
                val chatHash = chat.chatHash
                val recipientHash = if (!chat.isGroup && !chat.isSelfChat) chat.contactHash else ""
                // Keys are synced before sealing when they are missing. When keys already exist,
                // the sync runs in the background and the resend goes on without waiting.
                if (recipientHash.isNotEmpty()) {
                    val e2e = E2eRuntime.get()
                    // Keys must be in place before sealing; otherwise refresh them in the background.
                    if (e2e == null || !e2e.canEncryptTo(recipientHash)) {
                        syncE2eKeys(recipientHash)
                    } else {
                        viewModelScope.launch(vmExceptionHandler) {
                            syncE2eKeys(recipientHash)
                        }
                    }
                }
                // The queued outbox item, if any, supplies the original text and reply hash;
                // without one, the row's parsed text is sent and no reply link goes along.
                val queued = outbox.peekAll().firstOrNull { it.tempId == (msg.clientTempId ?: msg.messageHash) }
                val sealDecision = E2eRuntime.decideOutgoing(
                    recipientUserHash = recipientHash,
                    plaintext = queued?.text ?: msg.content.text,
                    selfUserHash = session.userHash,
                )
                when (sealDecision) {
                    is SealDecision.Legacy -> wsClient.sendChatMessage(
                        chatHash = chatHash,
                        text = sealDecision.plaintext,
                        photoUrls = msg.content.photos,
                        replyToMessageHash = queued?.replyTo,
                        tempId = msg.clientTempId ?: msg.messageHash,
                        viewOnce = msg.viewOnce,
                        ttlSeconds = msg.ttlSeconds,
                        silent = false,
                    )
                    is SealDecision.Encrypted -> {
                        wsClient.sendChatMessage(
                            chatHash = chatHash,
                            text = sealDecision.wire,
                            photoUrls = emptyList(),
                            replyToMessageHash = queued?.replyTo,
                            tempId = msg.clientTempId ?: msg.messageHash,
                            viewOnce = msg.viewOnce,
                            ttlSeconds = msg.ttlSeconds,
                            silent = false,
                        )
                        // After an encrypted resend, the user's own history is shared in a
                        // separate IO coroutine.
                        fanoutOwnHistory()
                    }
                    is SealDecision.Blocked -> throw IllegalStateException(
                        appContext.getString(R.string.e2e_blocked_pending),
                    )
                }
            }.onFailure { e ->
                val err = UserFacingError.message(e.message)
                // The row is matched by `messageHash` alone and marked failed, and the error is
                // shown.
                _state.update { s ->
                    s.copy(
                        messages = s.messages.map {
                            if (it.messageHash == msg.messageHash) {
                                it.copy(sendFailed = true)
                            } else {
                                it
                            }
                        },
                        error = err,
                    )
                }
            }
        }

        // Builds the view model with `context.applicationContext`, so the view model, which
        // outlives activities, keeps no activity context; the socket client comes from the default
        // argument.
        class Factory(
            private val session: SavedSession,
            private val httpClient: OkHttpClient,
            private val context: Context,
        ) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatsViewModel(session, httpClient, context.applicationContext) as T
        }
}

/** A Telegram sticker pack link; its one group is the pack's name. */
private val TELEGRAM_STICKER_LINK = Regex("^(?:https?://)?(?:www\\.)?t\\.me/addstickers/([A-Za-z0-9_]+)/?$", RegexOption.IGNORE_CASE)
