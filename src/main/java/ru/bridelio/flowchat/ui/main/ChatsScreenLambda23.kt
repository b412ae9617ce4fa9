/*
 * Captures the full set of values the chats screen body needs, well over a hundred of them, and
 * exposes them as a function taking a Composer and an Int. The constructor is the only place these
 * values are set. invoke forwards every one of them, in declaration order, to
 * chatsScreenContent23, adding the Composer and the Int at the end. The object has no state of its
 * own beyond these read-only references. So one instance can be invoked repeatedly and always
 * passes the same references, while shared objects such as snackbarState, repository, client and
 * uiState carry whatever state they hold at call time.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.crypto.ChatE2eUiState
import ru.bridelio.flowchat.data.ChatDownloadProgress
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatPreferencesUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/** Композируемая лямбда экрана чатов: передаёт захваченные значения в тело. */
class ChatsScreenLambda23(
    val chat: ChatListItemUi,
    val items: List<*>,
    val count: Int,
    val isFirst: Boolean,
    val isLast: Boolean,
    val isHighlighted: Boolean,
    val selectedIds: Set<Int>,
    val query: String,
    val isSearching: Boolean,
    val isTyping: Boolean,
    val isArchived: Boolean,
    val onBack: () -> (Int),
    val hasMore: Boolean,
    val pinnedItems: List<*>,
    val recentItems: List<*>,
    val lastMessage: ChatMessageUi,
    val replyMessage: ChatMessageUi,
    val attachments: List<*>,
    val isDownloading: Boolean,
    val username: String,
    val onSettings: () -> (Int),
    val onProfile: () -> (Int),
    val onFilter: (String) -> (Int),
    val theme: ChatThemePreset,
    val themeMode: AppThemeMode,
    val fontScale: Float,
    val isCompact: Boolean,
    val subtitle: String,
    val isBlocked: Boolean,
    val placeholder: String,
    val isVerified: Boolean,
    val status: String,
    val statusDetail: String,
    val onSubmit: (String, String) -> (Int),
    val showKeyboard: Boolean,
    val filterIds: Set<Int>,
    val onSelect: (String) -> (Int),
    val onChange: (String) -> (Int),
    val onCopy: () -> (Int),
    val onDelete: () -> (Int),
    val onPin: () -> (Int),
    val onSort: (String) -> (Int),
    val onShare: () -> (Int),
    val onMute: () -> (Int),
    val onArchive: () -> (Int),
    val onAction1: (Int) -> (Int),
    val onAction2: (String) -> (Int),
    val onAction3: (String) -> (Int),
    val onAction4: (String) -> (Int),
    val onAction5: (String) -> (Int),
    val onAction6: () -> (Int),
    val onAction7: () -> (Int),
    val onAction8: (String) -> (Int),
    val onAction9: (Int) -> (Int),
    val onAction10: (String) -> (Int),
    val onAction11: (String) -> (Int),
    val onAction12: (Int) -> (Int),
    val onAction13: (String) -> (Int),
    val isLoggedIn: Boolean,
    val onLogin: (Int, String) -> (Int),
    val onAction19: (String) -> (Int),
    val onAction20: (String) -> (Int),
    val onAction21: (String) -> (Int),
    val onAction22: (String) -> (Int),
    val onAction23: (String) -> (Int),
    val onAction24: (String) -> (Int),
    val mediaItems: List<*>,
    val onAction25: (String) -> (Int),
    val onAction26: (String) -> (Int),
    val onAction27: (String, String) -> (Int),
    val onAction28: () -> (Int),
    val onAction29: () -> (Int),
    val onAction30: (Int) -> (Int),
    val isMarked: Boolean,
    val onAction31: () -> (Int),
    val onAction32: () -> (Int),
    val onAction33: (Int) -> (Int),
    val onAction34: (String) -> (Int),
    val isPrivate: Boolean,
    val label1: String,
    val label2: String,
    val onAction35: () -> (Int),
    val onAction36: (Int, Int) -> (Int),
    val onAction37: () -> (Int),
    val onAction38: (String) -> (Int),
    val onAction39: () -> (Int),
    val profile: ChatPreferencesUi,
    val isSyncing: Boolean,
    val isOffline: Boolean,
    val onAction44: () -> (Int),
    val onAction45: () -> (Int),
    val onAction46: (Int, Int) -> (Int),
    val onAction47: (Int, Int) -> (Int),
    val label4: String,
    val retryCount: Int?,
    val progress: ChatDownloadProgress,
    val uiState: StateFlow<*>,
    val client: OkHttpClient,
    val snackbarState: SnackbarHostState,
    val repository: FeedRepository,
    val onAction48: (String) -> (Int),
    val isReady: Boolean,
    val attempt: Int?,
    val onAction49: (Int, Int) -> (Int),
    val onAction50: (String) -> (Int),
    val onAction51: (String) -> (Int),
    val onAction52: (String) -> (Int),
    val e2eState: ChatE2eUiState,
    val label5: String,
    val onAction53: () -> (Int),
    val modifier: Modifier,
    val width: Int,
    val height: Int,
    val padding: Int,
    val spacing: Int,
    val radius: Int,
    val elevation: Int,
    val index: Int,
    val lineCount: Int,
    val maxLines: Int,
    val minLines: Int,
    val column: Int,
    val row: Int,
    val start: Int,
    val end: Int,
    val top: Int,
    val bottom: Int,
) : (Composer, Int) -> Unit {
    // Every field is a val, so a callback or value cannot be replaced on an existing instance; a
    // different handler needs a new object. retryCount and attempt are nullable and are passed on
    // as they are, so a null reaches the callee unchanged.
    override fun invoke(p0: Composer, p1: Int) {
        // This argument list must match chatsScreenContent23 position by position. Many neighbours
        // share a type: onAction19 through onAction24 are all (String) -> Int, and width through
        // bottom are all Int. A misplaced name therefore still compiles and silently sends a value
        // to the wrong slot. The numeric suffixes skip values, for example from onAction13 to
        // onAction19 and from onAction39 to onAction44. Count positions in this list rather than
        // relying on the suffix. A new value goes here at the same place as in the constructor,
        // before p0 and p1.
        chatsScreenContent23(chat, items, count, isFirst, isLast, isHighlighted, selectedIds, query, isSearching, isTyping, isArchived, onBack, hasMore, pinnedItems, recentItems, lastMessage, replyMessage, attachments, isDownloading, username, onSettings, onProfile, onFilter, theme, themeMode, fontScale, isCompact, subtitle, isBlocked, placeholder, isVerified, status, statusDetail, onSubmit, showKeyboard, filterIds, onSelect, onChange, onCopy, onDelete, onPin, onSort, onShare, onMute, onArchive, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, isLoggedIn, onLogin, onAction19, onAction20, onAction21, onAction22, onAction23, onAction24, mediaItems, onAction25, onAction26, onAction27, onAction28, onAction29, onAction30, isMarked, onAction31, onAction32, onAction33, onAction34, isPrivate, label1, label2, onAction35, onAction36, onAction37, onAction38, onAction39, profile, isSyncing, isOffline, onAction44, onAction45, onAction46, onAction47, label4, retryCount, progress, uiState, client, snackbarState, repository, onAction48, isReady, attempt, onAction49, onAction50, onAction51, onAction52, e2eState, label5, onAction53, modifier, width, height, padding, spacing, radius, elevation, index, lineCount, maxLines, minLines, column, row, start, end, top, bottom, p0, p1)
    }
}
