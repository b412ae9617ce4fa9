/*
 * Keeps the chat list and folder state on disk as one JSON string in a Preferences DataStore, and
 * rebuilds them on later loads. save encodes chats and folders into a root object with "chats",
 * "folders" and "saved_at" keys. load reads that string back through parse, which rebuilds each
 * item and drops entries without a chat hash. On decode, deleted or blocked peers get fixed name
 * and avatar values, and their online, self-chat and last-seen data is cleared. All DataStore
 * reads and writes run on Dispatchers.IO.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Дисковый кеш списка чатов.
 */
class ChatListCache(context: Context) {

  /**
   * Uses the application context, so holding this cache does not keep an Activity or other
   * short-lived context alive.
   */
  private val store = context.applicationContext.chatListCacheStore

  suspend fun load(): CachedChatList? = withContext(Dispatchers.IO) {
    // first() takes one snapshot of the stored preferences and stops collecting. A missing key
    // gives null, and parse also gives null for malformed JSON or a list with no usable chats.
    val raw = store.data.first()[KEY_DATA] ?: return@withContext null
    parse(raw)
  }

  suspend fun save(
    chats: List<ChatListItemUi>,
    folders: ChatFoldersState,
  ) {
    // An empty list is never written, so the last non-empty snapshot stays on disk. Only clear
    // removes it.
    if (chats.isEmpty()) return
    withContext(Dispatchers.IO) {
      store.edit { prefs ->
        prefs[KEY_DATA] = encode(chats, folders).toString()
      }
    }
  }

  suspend fun clear() {
    withContext(Dispatchers.IO) {
      store.edit { it.remove(KEY_DATA) }
    }
  }

  companion object {
    /**
     * Renaming this key leaves any earlier stored snapshot unread by load.
     */
    private val KEY_DATA = stringPreferencesKey("chat_list_v1")

    private fun encode(
      chats: List<ChatListItemUi>,
      folders: ChatFoldersState,
    ): JSONObject {
      val chatsJson = JSONArray()
      chats.forEach { chatsJson.put(it.toJson()) }
      // Folder state goes in as two arrays: folder definitions, and folder_id/chat_hash membership
      // pairs. parse hands this object to ChatFoldersMappers.parse, so these keys have to stay in
      // step with what that reads.
      val foldersJson = JSONObject().apply {
        put(
          "folders",
          JSONArray().apply {
            folders.folders.forEach { f ->
              put(
                JSONObject()
                  .put("id", f.id)
                  .put("name", f.name)
                  .put("sort_order", f.sortOrder)
              )
            }
          }
        )
        put(
          "items",
          JSONArray().apply {
            folders.items.forEach { item ->
              put(
                JSONObject()
                  .put("folder_id", item.folderId)
                  .put("chat_hash", item.chatHash)
              )
            }
          }
        )
      }
      // saved_at is written but parse never reads it.
      return JSONObject()
        .put("chats", chatsJson)
        .put("folders", foldersJson)
        .put("saved_at", System.currentTimeMillis())
    }

    /**
     * runCatching turns any JSON or mapping exception into null, so corrupt data behaves like an
     * absent cache.
     */
    private fun parse(raw: String): CachedChatList? = runCatching {
      val root = JSONObject(raw)
      val chatsArr = root.optJSONArray("chats") ?: JSONArray()
      val chats = buildList {
        for (i in 0 until chatsArr.length()) {
          // Elements that are not objects, or that have a blank chat_hash, are skipped silently.
          chatsArr.optJSONObject(i)?.toChatListItemUi()?.let(::add)
        }
      }
      // Zero usable chats yields null rather than an empty list, which matches save never storing
      // an empty list.
      if (chats.isEmpty()) return@runCatching null
      val foldersObj = root.optJSONObject("folders")
      val folders = if (foldersObj != null) {
        // If the folders object cannot be mapped, a default ChatFoldersState is used instead of
        // failing the whole load.
        ChatFoldersMappers.parse(foldersObj) ?: ChatFoldersState()
      } else {
        ChatFoldersState()
      }
      CachedChatList(chats = chats, folders = folders)
    }.getOrNull()

    /**
     * toChatListItemUi reads back these same snake_case keys, so any field added here must also be
     * read there.
     */
    private fun ChatListItemUi.toJson(): JSONObject =
      JSONObject()
        .put("chat_hash", chatHash)
        .put("contact_hash", contactHash)
        .put("name", name)
        .put("avatar_letters", avatarLetters)
        .put("avatar_color", avatarColor)
        .put("avatar_url", avatarUrl)
        .put("is_online", isOnline)
        .put("unread_count", unreadCount)
        .put("last_message", lastMessage)
        .put("last_message_time", lastMessageTime)
        .put("last_message_ts", lastMessageTs)
        .put("last_message_sender_hash", lastMessageSenderHash)
        .put("last_message_outgoing", lastMessageOutgoing)
        .put("last_message_is_read", lastMessageIsRead)
        .put("is_group", isGroup)
        .put("is_self_chat", isSelfChat)
        .put("is_deleted_account", isDeletedAccount)
        .put("is_blocked_account", isBlockedAccount)
        .put("group_avatar_url", groupAvatarUrl)
        .put("contact_last_seen", contactLastSeen)

    private fun JSONObject.toChatListItemUi(): ChatListItemUi? {
      val chatHash = optString("chat_hash").trim()
      if (chatHash.isEmpty()) return null
      // Deleted status comes from the boolean flag or from peer_type, compared case-insensitively.
      // For example, {"peer_type":"Deleted_Account"} counts as deleted.
      val isDeleted = optBoolean("is_deleted_account") ||
        optString("peer_type").equals("deleted_account", ignoreCase = true)
      // Deleted takes precedence, so an entry flagged both ways ends up deleted only, and at most
      // one of the two flags is true.
      val isBlocked = !isDeleted && (
        optBoolean("is_blocked_account") ||
          optString("peer_type").equals("blocked_account", ignoreCase = true)
        )
      val contactHash = optString("contact_hash")
      // For deleted or blocked peers, the cached name, letters, colour and avatar URL are ignored
      // and fixed values are shown instead.
      val name = when {
        isDeleted -> "Удалённый аккаунт"
        isBlocked -> "Аккаунт заблокирован"
        else -> optString("name")
      }
      val avatarLetters = when {
        isDeleted -> "?"
        isBlocked -> "✕"
        else -> optString("avatar_letters", "?")
      }
      val avatarColor = when {
        isDeleted -> "#9ca3af"
        isBlocked -> "#ef4444"
        else -> optString("avatar_color", "#7c3aed")
      }
      val avatarUrl = if (isDeleted || isBlocked) "" else optString("avatar_url")
      val isOnline = !isDeleted && !isBlocked && optBoolean("is_online")
      val unreadCount = optInt("unread_count", 0)
      val lastMessage = ChatMessageParser.hideWirePreview(optString("last_message"))
      val lastMessageTime = optString("last_message_time")
      val lastMessageTs = optLong("last_message_ts", 0L)
      val lastMessageSenderHash = optString("last_message_sender_hash")
      val lastMessageOutgoing = optBoolean("last_message_outgoing")
      val lastMessageIsRead = optBoolean("last_message_is_read")
      val isGroup = optBoolean("is_group")
      val isSelfChat = !isDeleted && !isBlocked && optBoolean("is_self_chat")
      val groupAvatarUrl = optString("group_avatar_url")
      // A blank or whitespace-only last-seen value becomes null, as does any value for a deleted
      // or blocked peer.
      val contactLastSeen = if (isDeleted || isBlocked) {
        null
      } else {
        optString("contact_last_seen").trim().takeIf { it.isNotBlank() }
      }
      return ChatListItemUi(
        chatHash = chatHash,
        contactHash = contactHash,
        name = name,
        avatarLetters = avatarLetters,
        avatarColor = avatarColor,
        avatarUrl = avatarUrl,
        isOnline = isOnline,
        unreadCount = unreadCount,
        lastMessage = lastMessage,
        lastMessageTime = lastMessageTime,
        lastMessageTs = lastMessageTs,
        lastMessageSenderHash = lastMessageSenderHash,
        lastMessageOutgoing = lastMessageOutgoing,
        lastMessageIsRead = lastMessageIsRead,
        isGroup = isGroup,
        isSelfChat = isSelfChat,
        groupAvatarUrl = groupAvatarUrl,
        contactLastSeen = contactLastSeen,
        isDeletedAccount = isDeleted,
        isBlockedAccount = isBlocked,
      )
    }
  }
}
