/*
 * Holds one immutable snapshot of everything the chat screen draws. It covers the socket
 * connection, the chat list and folders, the open chat with its page of messages and composer
 * draft, and global search. It also covers message selection and forwarding, group info, admin and
 * settings dialogs, contacts, appearance preferences, and the end-to-end encryption mode. Because
 * it is a data class, equality compares every field. A change is made by calling copy() with only
 * the affected fields replaced, which leaves all other fields as they were. The defaults describe
 * a fresh screen: connection Disconnected, loading true, every list, set and map empty, and no
 * chat open.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import ru.bridelio.flowchat.crypto.ChatE2eUiState
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.data.ChatDownloadProgress
import ru.bridelio.flowchat.data.ChatFoldersState
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatPreferencesUi
import ru.bridelio.flowchat.data.ChatSearchGroupUi
import ru.bridelio.flowchat.data.ChatSearchUserUi
import ru.bridelio.flowchat.data.ContactUi
import ru.bridelio.flowchat.data.GlobalMessageSearchResultUi
import ru.bridelio.flowchat.data.GroupInfoUi
import ru.bridelio.flowchat.data.GroupMemberUi
import ru.bridelio.flowchat.data.WsConnectionState

/**
 * Messages are referenced by hash strings in focusMessageHash, skipAppearAnimationHashes,
 * pinnedHashes and selectedMessageHashes, so these sets match ChatMessageUi entries only through
 * their hashes. Nullable objects such as openChat, replyTo, editingMessage, groupInfo and
 * adminPermissionsTarget are null when nothing of that kind is set. channelCanPost and
 * canDeleteOthersMessages default to true, so a copy that never sets them permits both actions.
 * The encryption fields start at ChatE2eUiState.LEGACY with an empty fingerprint string and
 * E2ePolicy.Automatic.
 */
data class ChatsUiState(
    val connection: WsConnectionState = WsConnectionState.Disconnected,
    val chats: List<ChatListItemUi> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val openChat: ChatListItemUi? = null,
    /** После открытия чата — прокрутить к сообщению. */
    val focusMessageHash: String? = null,
    val messages: List<ChatMessageUi> = emptyList(),
    val messagesLoading: Boolean = false,
    val messagesHasMore: Boolean = false,
    val loadingOlderMessages: Boolean = false,
    val skipAppearAnimationHashes: Set<String> = emptySet(),
    val composeText: String = "",
    /** Одноразовое сообщение. */
    val composerViewOnce: Boolean = false,
    /** TTL в секундах или null = выкл. */
    val composerTtlSeconds: Int? = null,
    /** TTL одноразового сообщения в секундах. */
    val composerOnceTtlSeconds: Int? = null,
    /** Отправка сообщения в открытом чате. */
    val sending: Boolean = false,
    val peerTyping: Boolean = false,
    val pendingPhotoUris: List<Uri> = emptyList(),
    val pendingFileUris: List<Uri> = emptyList(),
    val replyTo: ChatMessageUi? = null,
    val editingMessage: ChatMessageUi? = null,
    val downloadProgress: ChatDownloadProgress? = null,
    val snackbar: ChatsSnackbar? = null,
    val pinnedHashes: Set<String> = emptySet(),
    val chatSearchQuery: String = "",
    /** Идёт загрузка результатов глобального поиска. */
    val chatSearchLoading: Boolean = false,
    val chatSearchActive: Boolean = false,
    val chatSearchUsers: List<ChatSearchUserUi> = emptyList(),
    val chatSearchGroups: List<ChatSearchGroupUi> = emptyList(),
    val messageSearchResults: List<GlobalMessageSearchResultUi> = emptyList(),
    /** Можно ли писать в канал. */
    val channelCanPost: Boolean = true,
    /** Бот ожидает старта от пользователя. */
    val botAwaitingStart: Boolean = false,
    /** Можно удалять чужие сообщения. */
    val canDeleteOthersMessages: Boolean = true,
    val folders: ChatFoldersState = ChatFoldersState(),
    val selectedFolderId: Int? = null,
    val forwardMessage: ChatMessageUi? = null,
    /** Сообщения, выбранные для пересылки. */
    val forwardMessages: List<ChatMessageUi> = emptyList(),
    /** Пересылка, ожидающая подтверждения. */
    val pendingForward: List<ChatMessageUi> = emptyList(),
    val forwardShowAttribution: Boolean = true,
    val messageSelectionActive: Boolean = false,
    val selectedMessageHashes: Set<String> = emptySet(),
    val creatingGroup: Boolean = false,
    /** Диалог создания группы открыт. */
    val showCreateGroupDialog: Boolean = false,
    val showGroupAdmins: Boolean = false,
    val groupAdminsChat: ChatListItemUi? = null,
    val groupInfo: GroupInfoUi? = null,
    val groupInfoLoading: Boolean = false,
    /** Кандидаты для «Добавить админом». */
    val groupMemberCandidates: List<GroupMemberUi> = emptyList(),
    val showAddAdminPicker: Boolean = false,
    val showTransferOwnershipPicker: Boolean = false,
    val adminPermissionsTarget: AdminPermissionsTarget? = null,
    val savingAdminAction: Boolean = false,
    val leavingChat: Boolean = false,
    val showGroupSettings: Boolean = false,
    val groupSettingsChat: ChatListItemUi? = null,
    val groupSettingsMembers: List<GroupMemberUi> = emptyList(),
    val groupSettingsSaving: Boolean = false,
    val groupSettingsInviteError: String? = null,
    val contacts: Map<String, ContactUi> = emptyMap(),
    val chatPreferences: ChatPreferencesUi? = null,
    val showChatAppearanceEditor: Boolean = false,
    val savingChatAppearance: Boolean = false,
    /** Подпись собеседника в шапке открытого чата. */
    val chatHeaderPeerBio: String = "",
    /** Онлайн-участники в шапке открытого группового чата. */
    val chatHeaderGroupOnline: Int? = null,
    val dmSendBlocked: Boolean = false,
    val mentionSuggestions: List<ChatSearchUserUi> = emptyList(),
    val showingCachedData: Boolean = false,
    val unreadAtOpen: Int = 0,
    /** Режим E2EE: legacy или DR. */
    val e2eUi: ChatE2eUiState = ChatE2eUiState.LEGACY,
    /** Отпечаток ключа для LEGACY. */
    val e2eFingerprint: String = "",
    val e2ePolicy: E2ePolicy = E2ePolicy.Automatic,
)
