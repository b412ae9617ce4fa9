// Stand-in (see FlowChatStubServer.kt): the chats behind the WebSocket, as ChatWebSocketClient and
// ChatsViewModel use them. Direct chats, the self chat, groups and channels with members and roles;
// messages with acks, history pages, edits, deletes, reactions, read receipts, view-once burns and
// typing, each pushed to the members' live connections; scheduled messages sent when due; call
// signals relayed (an accept or reject dismisses the ringing on the user's other devices, a
// refused signal answers webrtc_error); attachments of stored files (StubFiles) to members; chat
// list rows, pins, mutes, drafts, folders, contacts, blocks, user and message search; a member
// leaving a group; bot buttons answered. State in memory; every command checks membership and rights.
package ru.bridelio.flowchat.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps chat rooms, messages and per-user chat state in concurrent maps, and answers each
 * decrypted WebSocket frame through handle. handle is synchronized on this object, and a scheduled
 * send locks the same object, so frames and scheduled sends never run at the same time. handle
 * picks a helper by the frame's type; each helper checks access through member, room, admin or
 * owner, which throw Refused. The catch turns a Refused into an error reply when request_id is
 * positive, into webrtc_error for call signals, and into message_action_error otherwise. Results
 * reach other users through socket.push, and messages are kept in socket.messages, which
 * StubWebSocket also holds.
 */
class StubChats(private val backend: FlowChatStubServer, private val socket: StubWebSocket) {
    class Room(
        val hash: String,
        /** "dm", "self", "group" or "channel". */
        val kind: String,
        var name: String,
        var description: String = "",
    ) {
        /** Member hash to role: owner, admin or member. */
        val members = ConcurrentHashMap<String, String>()
        val banned: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val permissions = ConcurrentHashMap<String, JSONObject>()
        var isPublic = false
        var inviteCode = ""
        var subscribersVisible = true
        val isGroup: Boolean get() = kind == "group" || kind == "channel"
    }

    val rooms = ConcurrentHashMap<String, Room>()
    /** Per message hash: the users who read it, and those who deleted it for themselves. */
    val readBy = ConcurrentHashMap<String, MutableSet<String>>()
    val hiddenFor = ConcurrentHashMap<String, MutableSet<String>>()
    /** Per user: chats removed from the own list (delete_chat scope self) until a new message. */
    val hiddenChats = ConcurrentHashMap<String, MutableSet<String>>()
    val drafts = ConcurrentHashMap<String, MutableMap<String, String>>()
    val pins = ConcurrentHashMap<String, MutableList<String>>()
    val muted = ConcurrentHashMap<String, MutableSet<String>>()
    /** Per user: the users they blocked. */
    val blocks = ConcurrentHashMap<String, MutableSet<String>>()
    val preferences = ConcurrentHashMap<String, JSONObject>()
    /** Per user: contact hash to the local first and last name given to it. */
    val contacts = ConcurrentHashMap<String, MutableMap<String, Pair<String, String>>>()
    /** Per user: folders (id, name) and the chats filed in them (folder id to chat hashes). */
    val folders = ConcurrentHashMap<String, MutableList<Pair<Int, String>>>()
    val folderItems = ConcurrentHashMap<String, MutableMap<Int, MutableSet<String>>>()
    /** Scheduled messages by id: the sender's hash and the message frame to post when due. */
    val scheduled = ConcurrentHashMap<Long, Pair<String, JSONObject>>()
    private val nextId = java.util.concurrent.atomic.AtomicLong(1)
    private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-schedule").apply { isDaemon = true } }

    /** Members of a chat: its room's members and the users it was given to as a row. */
    fun members(chatHash: String): Set<String> =
        rooms[chatHash]?.members?.keys?.toSet().orEmpty() +
            socket.chats.filterValues { rows -> rows.any { it.optString("chat_hash") == chatHash } }.keys

    fun roleOf(chatHash: String, userHash: String): String? =
        rooms[chatHash]?.members?.get(userHash) ?: if (userHash in members(chatHash)) "member" else null

    /** Handles one decrypted frame; the reply goes back to the caller, null when none is due. */
    @Synchronized
    fun handle(conn: StubWebSocket.Connection, m: JSONObject): JSONObject? {
        val me = conn.user
        val chatHash = m.optString("chat_hash").trim()
        val rpc = m.optInt("request_id", -1) > 0
        return try {
            when (m.optString("type")) {
                "message" -> post(me, m, conn)
                "get_chats" -> JSONObject().put("chats", JSONArray(chatRows(me)))
                "get_messages" -> history(me, chatHash, m.optInt("limit", 50), m.optInt("offset", 0))
                "edit_message" -> edit(me, chatHash, m)
                "delete_message" -> delete(me, chatHash, m)
                "message_reaction" -> react(me, chatHash, m)
                "read_batch" -> read(me, chatHash, m)
                "typing" -> typing(me, chatHash, m)
                "burn_message" -> burn(me, chatHash, m)
                "bot_callback_query" -> botCallback(me, chatHash, m)
                "create_chat" -> createChat(me, m.optString("user_hash").trim())
                "create_group" -> createGroup(me, m, "group")
                "create_channel" -> createGroup(me, m, "channel")
                "get_group_info" -> groupInfo(me, room(me, chatHash))
                "get_group_members" -> groupMembers(me, room(me, chatHash))
                "group_add_member" -> addMember(me, chatHash, m.optString("user_hash").trim())
                "group_remove_member" -> removeMember(me, chatHash, m.optString("user_hash").trim(), m.optBoolean("ban"))
                "join_group_by_invite" -> join(me, m.optString("invite_code").trim())
                "group_update" -> admin(me, chatHash).let { room ->
                    room.name = m.optString("name").trim().ifEmpty { throw Refused("empty_name") }
                    changed(room)
                    ok()
                }
                "group_set_public" -> admin(me, chatHash).let { room ->
                    room.isPublic = m.optBoolean("is_public")
                    if (room.isPublic && room.inviteCode.isEmpty()) room.inviteCode = backend.token(6)
                    JSONObject().put("ok", true).put("group_invite_code", room.inviteCode)
                }
                "group_regen_invite" -> admin(me, chatHash).let { room ->
                    room.inviteCode = backend.token(6)
                    JSONObject().put("ok", true).put("group_invite_code", room.inviteCode)
                }
                "group_set_custom_invite" -> admin(me, chatHash).let { room ->
                    val code = m.optString("code").trim()
                    if (!Regex("^[A-Za-z0-9_]{4,32}$").matches(code)) throw Refused("bad_invite_code")
                    if (rooms.values.any { it !== room && it.inviteCode.equals(code, ignoreCase = true) }) throw Refused("invite_code_taken")
                    room.inviteCode = code
                    JSONObject().put("ok", true).put("group_invite_code", code)
                }
                "group_set_subscribers_visible" -> admin(me, chatHash).let { room ->
                    room.subscribersVisible = m.optBoolean("visible")
                    ok()
                }
                "set_admin", "update_admin_permissions" -> owner(me, chatHash).let { room ->
                    val target = m.optString("user_hash").trim()
                    if (room.members[target] == null || room.members[target] == "owner") throw Refused("not_member")
                    room.members[target] = "admin"
                    room.permissions[target] = m.optJSONObject("permissions") ?: JSONObject()
                    changed(room)
                    ok()
                }
                "revoke_admin" -> owner(me, chatHash).let { room ->
                    val target = m.optString("user_hash").trim()
                    if (room.members[target] != "admin") throw Refused("not_admin")
                    room.members[target] = "member"
                    room.permissions.remove(target)
                    changed(room)
                    ok()
                }
                "transfer_ownership" -> owner(me, chatHash).let { room ->
                    val target = m.optString("user_hash").trim()
                    if (room.members[target] == null) throw Refused("not_member")
                    room.members[target] = "owner"
                    room.members[me.hash] = "admin"
                    changed(room)
                    ok()
                }
                "set_muted" -> member(me, chatHash).let {
                    val set = muted.getOrPut(me.hash) { ConcurrentHashMap.newKeySet() }
                    if (m.optBoolean("is_muted")) set.add(chatHash) else set.remove(chatHash)
                    ok()
                }
                "get_chat_list_pins" -> JSONObject().put("pins", JSONArray(pins[me.hash].orEmpty()))
                "set_chat_list_pin" -> member(me, chatHash).let {
                    val list = pins.getOrPut(me.hash) { Collections.synchronizedList(ArrayList()) }
                    list.remove(chatHash)
                    if (m.optBoolean("pinned")) list.add(0, chatHash)
                    ok()
                }
                "save_draft" -> member(me, chatHash).let {
                    val map = drafts.getOrPut(me.hash) { ConcurrentHashMap() }
                    val text = m.optString("draft_text")
                    if (text.isBlank()) map.remove(chatHash) else map[chatHash] = text
                    ok()
                }
                "get_drafts" -> JSONObject().put("drafts", JSONObject(drafts[me.hash].orEmpty().toMap()))
                "delete_chat" -> deleteChat(me, chatHash, m.optString("scope"))
                "get_chat_preferences" -> member(me, chatHash).let { prefs(me, chatHash) }
                "set_chat_preferences" -> member(me, chatHash).let {
                    val p = prefs(me, chatHash)
                    if (m.has("theme_preset")) p.put("theme_preset", m.optString("theme_preset"))
                    if (m.has("wallpaper_url")) p.put("wallpaper_url", m.optString("wallpaper_url"))
                    preferences["${me.hash}/$chatHash"] = p
                    p
                }
                "search" -> search(me, m.optString("query").trim())
                "get_blocks" -> {
                    val other = m.optString("user_hash").trim()
                    if (m.optString("mode") == "check") {
                        JSONObject().put("blocked_by_me", other in blocks[me.hash].orEmpty())
                            .put("blocked_me", me.hash in blocks[other].orEmpty())
                    } else {
                        JSONObject().put("blocks", JSONArray(blocks[me.hash].orEmpty().map { userJson(it, me) }))
                    }
                }
                "blocks_set" -> {
                    val other = m.optString("user_hash").trim()
                    backend.userByHash(other) ?: throw Refused("user_not_found")
                    val set = blocks.getOrPut(me.hash) { ConcurrentHashMap.newKeySet() }
                    when (m.optString("action")) {
                        "block" -> set.add(other)
                        "unblock" -> set.remove(other)
                        else -> throw Refused("bad_action")
                    }
                    socket.push(listOf(me.hash), JSONObject().put("type", "blocks_updated").put("user_hash", other))
                    ok()
                }
                "nearby_gateway_message" -> {
                    // A device with internet relays what a nearby device without it wrote to one of
                    // its chats; the message is the original sender's, stored once per its id.
                    val sender = backend.userByHash(m.optString("original_sender_hash").trim()) ?: throw Refused("user_not_found")
                    if (m.optString("transport") != "internet_relay") throw Refused("bad_transport")
                    val id = m.optString("client_message_id").trim().ifEmpty { throw Refused("bad_message") }
                    val known = messageList(chatHash).any { it.optString("client_message_id") == id && it.optString("sender_hash") == sender.hash }
                    val frame = JSONObject().put("chat_hash", chatHash).put("message", m.optString("message"))
                        .put("client_message_id", id).put("relayed_by", me.hash)
                    val sent = post(sender, frame, null)
                    JSONObject().put("ok", true).put("status", if (known) "duplicate" else "accepted").put("message_hash", sent.getString("message_hash"))
                }
                "webrtc_signal" -> {
                    member(me, chatHash)
                    val to = m.optString("to_user_hash").trim()
                    if (to.isNotEmpty() && to !in members(chatHash)) throw Refused("not_member")
                    val relay = JSONObject(m.toString()).put("from_user_hash", me.hash)
                    relay.remove("request_id")
                    socket.push(if (to.isNotEmpty()) listOf(to) else members(chatHash) - me.hash, relay)
                    // A call answered or declined on one device stops ringing on the user's others.
                    if (m.optString("action") in setOf("accept", "reject")) socket.push(listOf(me.hash), JSONObject(relay.toString()).put("action", "sync_dismiss"), conn)
                    null
                }
                "get_attachment" -> {
                    val file = attachment(me, chatHash, m.optString("message_hash"), m.optString("media_id"))
                    socket.files.startDownload(conn, file)
                }
                "get_attachment_chunk" -> {
                    val file = attachment(me, chatHash, m.optString("message_hash"), m.optString("url"))
                    socket.files.slice(file, m.optInt("offset"), m.optInt("limit", 262_144))
                }
                "schedule_message" -> schedule(me, m)
                "list_scheduled" -> JSONObject().put(
                    "items",
                    JSONArray(scheduled.entries.filter { (_, v) -> v.first == me.hash && (chatHash.isEmpty() || v.second.optString("chat_hash") == chatHash) }
                        .sortedBy { it.key }.map { (id, v) -> JSONObject(v.second.toString()).put("id", id) }),
                )
                "cancel_scheduled" -> {
                    val id = m.optLong("id")
                    if (scheduled[id]?.first != me.hash) throw Refused("not_found")
                    scheduled.remove(id)
                    ok()
                }
                "search_messages_global" -> {
                    val q = m.optString("query").trim().lowercase()
                    if (q.length < 2) throw Refused("short_query")
                    val found = socket.messages.entries.filter { roleOf(it.key, me.hash) != null }.flatMap { (chat, list) ->
                        list.toList().filter { me.hash !in hiddenFor[it.optString("message_hash")].orEmpty() && it.optString("message").lowercase().contains(q) }
                            .map { msg ->
                                JSONObject().put("message_hash", msg.optString("message_hash")).put("chat_hash", chat)
                                    .put("chat_name", rowName(chat, me.hash)).put("sender_hash", msg.optString("sender_hash"))
                                    .put("sender_name", msg.optString("sender_name")).put("message", msg.optString("message"))
                                    .put("time", msg.optString("created_at").substring(11, 16)).put("created_at", msg.optString("created_at"))
                            }
                    }.sortedByDescending { it.optString("created_at") }.take(m.optInt("limit", 40).coerceIn(1, 200))
                    JSONObject().put("messages", JSONArray(found))
                }
                "get_contacts" -> JSONObject().put(
                    "contacts",
                    JSONArray(contacts[me.hash].orEmpty().map { (hash, names) ->
                        val u = backend.userByHash(hash)
                        val local = "${names.first} ${names.second}".trim()
                        JSONObject().put("user_hash", hash).put("username", username(hash))
                            .put("real_name", u?.displayName.orEmpty()).put("local_first_name", names.first)
                            .put("local_last_name", names.second).put("display_name", local.ifEmpty { u?.displayName.orEmpty() })
                    }),
                )
                "contacts_set" -> {
                    val other = m.optString("user_hash").trim()
                    backend.userByHash(other)?.takeIf { it.hash != me.hash } ?: throw Refused("user_not_found")
                    val mine = contacts.getOrPut(me.hash) { ConcurrentHashMap() }
                    when (m.optString("action")) {
                        "add", "update", "rename" -> mine[other] = m.optString("local_first_name").trim() to m.optString("local_last_name").trim()
                        "remove", "delete" -> mine.remove(other) ?: throw Refused("not_contact")
                        else -> throw Refused("bad_action")
                    }
                    socket.push(listOf(me.hash), JSONObject().put("type", "contacts_updated"))
                    ok()
                }
                "get_chat_folders" -> {
                    val items = folderItems[me.hash].orEmpty()
                    JSONObject()
                        .put("folders", JSONArray(folders[me.hash].orEmpty().mapIndexed { i, (id, name) -> JSONObject().put("id", id).put("name", name).put("sort_order", i) }))
                        .put("items", JSONArray(items.flatMap { (id, chats) -> chats.map { JSONObject().put("folder_id", id).put("chat_hash", it) } }))
                }
                "chat_folders_action" -> when (m.optString("action")) {
                    "create" -> {
                        val name = m.optString("name").trim()
                        if (name.isEmpty() || name.length > 64) throw Refused("bad_name")
                        val id = nextId.getAndIncrement().toInt()
                        folders.getOrPut(me.hash) { Collections.synchronizedList(ArrayList()) }.add(id to name)
                        JSONObject().put("ok", true).put("id", id)
                    }
                    else -> throw Refused("bad_action")
                }
                else -> if (rpc) error("unsupported: ${m.optString("type")}") else null
            }
        } catch (e: Refused) {
            when {
                rpc -> error(e.message!!)
                m.optString("type") == "webrtc_signal" -> JSONObject().put("type", "webrtc_error").put("message", e.message)
                m.optString("type") == "message" -> JSONObject().put("type", "message_action_error")
                    .put("chat_hash", chatHash).put("error", e.message)
                    .put("temp_id", m.optString("temp_id")).put("client_message_id", m.optString("client_message_id"))
                else -> JSONObject().put("type", "message_action_error").put("chat_hash", chatHash)
                    .put("message_hash", m.optString("message_hash")).put("error", e.message)
            }
        }
    }

    /** Tells the user's contacts in direct chats that they came online or went away. */
    fun onPresence(user: FlowChatStubServer.User, online: Boolean) {
        val peers = rooms.values.filter { it.kind == "dm" && it.members.containsKey(user.hash) }.flatMap { it.members.keys } - user.hash
        val push = JSONObject().put("type", "user_status").put("user_hash", user.hash).put("is_online", online)
        if (!online) push.put("last_seen", now())
        socket.push(peers, push)
    }

    // ---- messages ----

    /**
     * Stores a message of [me] once per client_message_id and sends new_message, with its temp id,
     * to every member connection, [origin] too, which also gets the message_sent ack as the reply.
     */
    private fun post(me: FlowChatStubServer.User, m: JSONObject, origin: StubWebSocket.Connection?): JSONObject {
        val chatHash = m.optString("chat_hash").trim()
        member(me, chatHash)
        if (m.optString("sender_hash").isNotEmpty() && m.optString("sender_hash") != me.hash) throw Refused("sender_mismatch")
        val room = rooms[chatHash]
        if (room?.kind == "channel" && room.members[me.hash] == "member") throw Refused("channel_read_only")
        if (room?.kind == "dm") {
            val peer = room.members.keys.first { it != me.hash }
            if (peer in blocks[me.hash].orEmpty() || me.hash in blocks[peer].orEmpty()) throw Refused("blocked")
        }
        val text = m.optString("message")
        val photos = m.optJSONArray("photos") ?: JSONArray()
        if (text.isBlank() && photos.length() == 0) throw Refused("empty_message")
        val tempId = m.optString("client_message_id").ifBlank { m.optString("temp_id") }
        val list = messageList(chatHash)
        val existing = list.firstOrNull { tempId.isNotEmpty() && it.optString("client_message_id") == tempId && it.optString("sender_hash") == me.hash }
        val stored = existing ?: JSONObject()
            .put("message_hash", backend.token(8))
            .put("chat_hash", chatHash)
            .put("sender_hash", me.hash)
            .put("sender_name", me.displayName)
            .put("message", text)
            .put("photos", photos)
            .put("temp_id", tempId)
            .put("client_message_id", tempId)
            .put("created_at", now())
            .put("reactions", JSONArray())
            .also { msg ->
                m.optString("reply_to_message_hash").takeIf { it.isNotBlank() }?.let { replyHash ->
                    val target = list.firstOrNull { it.optString("message_hash") == replyHash } ?: throw Refused("reply_not_found")
                    msg.put(
                        "reply_to",
                        JSONObject().put("message_hash", replyHash).put("sender_hash", target.optString("sender_hash"))
                            .put("sender_name", target.optString("sender_name")).put("preview", target.optString("message").take(100)),
                    )
                }
                // A message a gateway relayed for a nearby device keeps who relayed it.
                if (origin == null && m.optString("relayed_by").isNotBlank()) msg.put("relayed_by", m.optString("relayed_by"))
                if (m.optBoolean("view_once")) msg.put("view_once", true)
                else if (m.optInt("ttl_seconds") > 0) msg.put("ttl_seconds", m.optInt("ttl_seconds"))
                list.add(msg)
            }
        val hash = stored.getString("message_hash")
        if (existing == null) {
            members(chatHash).forEach { hiddenChats[it]?.remove(chatHash) }
            members(chatHash).forEach { viewer ->
                val push = view(stored, viewer).put("type", "new_message")
                socket.push(listOf(viewer), push)
            }
            (members(chatHash) - me.hash).forEach { backend.http.push.enqueue(it, stored, rowName(chatHash, it)) }
        }
        return JSONObject().put("type", "message_sent").put("chat_hash", chatHash)
            .put("temp_id", tempId).put("client_message_id", tempId).put("message_hash", hash)
    }

    private fun history(me: FlowChatStubServer.User, chatHash: String, limit: Int, offset: Int): JSONObject {
        member(me, chatHash)
        val visible = messageList(chatHash).filter { me.hash !in hiddenFor[it.optString("message_hash")].orEmpty() }
        val end = (visible.size - offset.coerceAtLeast(0)).coerceAtLeast(0)
        val start = (end - limit.coerceIn(1, 200)).coerceAtLeast(0)
        return JSONObject()
            .put("messages", JSONArray(visible.subList(start, end).map { view(it, me.hash) }))
            .put("has_more", start > 0)
    }

    private fun edit(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject? {
        val msg = ownMessage(me, chatHash, m.optString("message_hash"))
        val text = m.optString("message")
        if (text.isBlank()) throw Refused("empty_message")
        msg.put("message", text).put("edited", true)
        socket.push(
            members(chatHash),
            JSONObject().put("type", "message_edited").put("chat_hash", chatHash).put("message_hash", msg.getString("message_hash"))
                .put("sender_hash", me.hash).put("message", text).put("photos", msg.optJSONArray("photos") ?: JSONArray()),
        )
        return null
    }

    private fun delete(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject? {
        member(me, chatHash)
        val hash = m.optString("message_hash")
        val msg = message(chatHash, hash)
        if (m.optString("scope") == "me") {
            hiddenFor.getOrPut(hash) { ConcurrentHashMap.newKeySet() }.add(me.hash)
            socket.push(listOf(me.hash), JSONObject().put("type", "message_deleted_for_me").put("chat_hash", chatHash).put("message_hash", hash))
            return null
        }
        val role = roleOf(chatHash, me.hash)
        if (msg.optString("sender_hash") != me.hash && !(rooms[chatHash]?.isGroup == true && role != "member")) throw Refused("forbidden")
        messageList(chatHash).remove(msg)
        socket.push(members(chatHash), JSONObject().put("type", "message_deleted").put("chat_hash", chatHash).put("message_hash", hash))
        return null
    }

    private fun react(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject? {
        member(me, chatHash)
        val msg = message(chatHash, m.optString("message_hash"))
        val emoji = m.optString("emoji").trim()
        if (emoji.isEmpty() || emoji.length > 16) throw Refused("bad_emoji")
        val reactions = msg.optJSONArray("reactions") ?: JSONArray()
        val byEmoji = LinkedHashMap<String, MutableList<String>>()
        for (i in 0 until reactions.length()) {
            val r = reactions.getJSONObject(i)
            val users = r.getJSONArray("user_hashes")
            byEmoji[r.getString("emoji")] = (0 until users.length()).map(users::getString).toMutableList()
        }
        val users = byEmoji.getOrPut(emoji) { ArrayList() }
        if (!users.remove(me.hash)) users.add(me.hash)
        val next = JSONArray(byEmoji.filterValues { it.isNotEmpty() }.map { (e, u) -> JSONObject().put("emoji", e).put("user_hashes", JSONArray(u)) })
        msg.put("reactions", next)
        socket.push(
            members(chatHash),
            JSONObject().put("type", "message_reaction_update").put("chat_hash", chatHash)
                .put("message_hash", msg.getString("message_hash")).put("reactions", next),
        )
        return null
    }

    private fun read(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject? {
        member(me, chatHash)
        if (m.optString("user_hash").isNotEmpty() && m.optString("user_hash") != me.hash) throw Refused("user_mismatch")
        val asked = m.optJSONArray("message_hashes") ?: JSONArray()
        if (asked.length() > 400) throw Refused("too_many")
        val wanted = (0 until asked.length()).map { asked.optString(it) }.toSet()
        val newlyRead = messageList(chatHash).filter {
            it.optString("message_hash") in wanted && it.optString("sender_hash") != me.hash &&
                readBy.getOrPut(it.optString("message_hash")) { ConcurrentHashMap.newKeySet() }.add(me.hash)
        }
        newlyRead.groupBy { it.optString("sender_hash") }.forEach { (sender, read) ->
            socket.push(
                listOf(sender),
                JSONObject().put("type", "message_read").put("chat_hash", chatHash).put("reader_hash", me.hash)
                    .put("message_hashes", JSONArray(read.map { it.getString("message_hash") })),
            )
        }
        return null
    }

    private fun typing(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject? {
        member(me, chatHash)
        socket.push(
            members(chatHash) - me.hash,
            JSONObject().put("type", "typing").put("chat_hash", chatHash).put("user_hash", me.hash)
                .put("user_name", me.displayName).put("is_typing", m.optBoolean("is_typing")),
        )
        return null
    }

    private fun burn(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject {
        member(me, chatHash)
        val msg = message(chatHash, m.optString("message_hash"))
        if (!msg.optBoolean("view_once")) throw Refused("not_view_once")
        if (msg.optString("sender_hash") == me.hash) throw Refused("own_message")
        msg.put("viewed_at", now())
        messageList(chatHash).remove(msg)
        socket.push(members(chatHash), JSONObject().put("type", "message_burned").put("chat_hash", chatHash).put("message_hash", msg.getString("message_hash")))
        return ok()
    }

    private fun schedule(me: FlowChatStubServer.User, m: JSONObject): JSONObject {
        val chatHash = m.optString("chat_hash").trim()
        member(me, chatHash)
        val sendAt = m.optLong("send_at")
        val delayMs = sendAt * 1000 - System.currentTimeMillis()
        if (delayMs <= 0) throw Refused("send_at_past")
        if (m.optString("message").isBlank() && (m.optJSONArray("photos")?.length() ?: 0) == 0) throw Refused("empty_message")
        val id = nextId.getAndIncrement()
        val frame = JSONObject().put("chat_hash", chatHash).put("message", m.optString("message"))
            .put("photos", m.optJSONArray("photos") ?: JSONArray()).put("send_at", sendAt).put("client_message_id", "scheduled_$id")
        m.optString("reply_to_message_hash").takeIf { it.isNotBlank() }?.let { frame.put("reply_to_message_hash", it) }
        scheduled[id] = me.hash to frame
        timer.schedule(Runnable {
            synchronized(this) {
                // Cancelled meanwhile, or no longer allowed (left the chat): nothing is sent.
                if (scheduled.remove(id) != null) runCatching { post(me, frame, null) }
            }
        }, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        return JSONObject().put("ok", true).put("id", id)
    }

    /** The stored file [url] names, when [me] may see it: a member of the chat whose message carries it. */
    private fun attachment(me: FlowChatStubServer.User, chatHash: String, messageHash: String, url: String): StubFiles.StoredFile {
        member(me, chatHash)
        val file = socket.files.fileFor(url) ?: throw Refused("not_found")
        val msg = message(chatHash, messageHash)
        // A file attachment travels inside the message as fcfile:<base64 json>, a photo in photos.
        val carried = msg.toString().contains(file.id) || msg.optString("message").substringAfter(':', "").let { b64 ->
            runCatching { String(java.util.Base64.getMimeDecoder().decode(b64), Charsets.UTF_8).contains(file.id) }.getOrDefault(false)
        }
        if (!carried) throw Refused("forbidden")
        return file
    }

    // ---- chats ----

    private fun createChat(me: FlowChatStubServer.User, peerHash: String): JSONObject {
        val peer = backend.userByHash(peerHash) ?: throw Refused("user_not_found")
        val kind = if (peer.hash == me.hash) "self" else "dm"
        if (kind == "dm" && me.hash in blocks[peer.hash].orEmpty()) throw Refused("blocked")
        val room = rooms.values.firstOrNull { it.kind == kind && it.members.keys == setOf(me.hash, peer.hash) }
            ?: Room(backend.token(8), kind, "").also { r ->
                r.members[me.hash] = "member"
                r.members[peer.hash] = "member"
                rooms[r.hash] = r
            }
        hiddenChats[me.hash]?.remove(room.hash)
        if (kind == "dm") socket.push(listOf(peer.hash), JSONObject().put("type", "chat_list_refresh").put("chat_hash", room.hash))
        return row(room, me.hash).put("ok", true)
    }

    private fun createGroup(me: FlowChatStubServer.User, m: JSONObject, kind: String): JSONObject {
        val title = m.optString("title").trim()
        if (title.isEmpty()) throw Refused("empty_title")
        val room = Room(backend.token(8), kind, title, m.optString("description").trim())
        room.members[me.hash] = "owner"
        room.isPublic = m.optBoolean("is_public")
        room.inviteCode = backend.token(6)
        rooms[room.hash] = room
        return JSONObject().put("ok", true).put("chat_hash", room.hash).put("group_invite_code", room.inviteCode)
    }

    private fun groupInfo(me: FlowChatStubServer.User, room: Room): JSONObject {
        val role = room.members[me.hash] ?: "member"
        val owner = room.members.entries.firstOrNull { it.value == "owner" }?.key.orEmpty()
        return JSONObject()
            .put("chat_hash", room.hash)
            .put("is_channel", room.kind == "channel")
            .put("name", room.name)
            .put("description", room.description)
            .put("members_can_post", room.kind != "channel")
            .put("group_is_public", room.isPublic)
            .put("group_invite_code", if (role != "member" || room.isPublic) room.inviteCode else "")
            .put("owner_hash", owner)
            .put("members_count", room.members.size)
            .put("is_admin", role != "member")
            .put(
                "viewer",
                JSONObject().put("role", role).put("is_owner", role == "owner").put("is_admin", role != "member")
                    .put("is_muted", room.hash in muted[me.hash].orEmpty()).put("is_banned", false)
                    .put("permissions", room.permissions[me.hash] ?: JSONObject()),
            )
            .put(
                "admins",
                JSONArray(room.members.filterValues { it != "member" }.map { (hash, r) ->
                    userJson(hash, me).put("role", r).put("permissions", room.permissions[hash] ?: JSONObject())
                }),
            )
            .put("subscribers_visible", room.subscribersVisible)
            .put("subscribers_visibility_toggle_available", room.kind == "channel")
    }

    private fun groupMembers(me: FlowChatStubServer.User, room: Room): JSONObject {
        val role = room.members[me.hash] ?: "member"
        val shown = if (room.kind == "channel" && !room.subscribersVisible && role == "member") {
            room.members.filter { it.key == me.hash || it.value != "member" }
        } else room.members
        return JSONObject().put("members", JSONArray(shown.map { (hash, r) -> userJson(hash, me).put("role", r) }))
    }

    private fun addMember(me: FlowChatStubServer.User, chatHash: String, userHash: String): JSONObject {
        val room = admin(me, chatHash)
        backend.userByHash(userHash) ?: throw Refused("user_not_found")
        if (room.members.containsKey(userHash)) throw Refused("already_member")
        room.banned.remove(userHash)
        room.members[userHash] = "member"
        socket.push(listOf(userHash), JSONObject().put("type", "chat_list_refresh").put("chat_hash", chatHash))
        return ok()
    }

    private fun removeMember(me: FlowChatStubServer.User, chatHash: String, userHash: String, ban: Boolean): JSONObject {
        val room = if (userHash == me.hash) room(me, chatHash) else admin(me, chatHash)
        val role = room.members[userHash] ?: throw Refused("not_member")
        if (role == "owner" || (role == "admin" && room.members[me.hash] != "owner" && userHash != me.hash)) throw Refused("forbidden")
        room.members.remove(userHash)
        if (ban) room.banned.add(userHash)
        socket.push(listOf(userHash), JSONObject().put("type", "chat_deleted").put("chat_hash", chatHash))
        return ok()
    }

    private fun join(me: FlowChatStubServer.User, code: String): JSONObject {
        val room = rooms.values.firstOrNull { it.isGroup && code.isNotEmpty() && it.inviteCode.equals(code, ignoreCase = true) }
            ?: throw Refused("invite_not_found")
        if (me.hash in room.banned) throw Refused("banned")
        room.members.putIfAbsent(me.hash, "member")
        hiddenChats[me.hash]?.remove(room.hash)
        return JSONObject().put("ok", true).put("chat_hash", room.hash)
    }

    private fun deleteChat(me: FlowChatStubServer.User, chatHash: String, scope: String): JSONObject {
        member(me, chatHash)
        val room = rooms[chatHash]
        if (scope == "all") {
            if (room != null && room.isGroup && room.members[me.hash] != "owner") throw Refused("forbidden")
            val everyone = members(chatHash)
            messages(chatHash).clear()
            rooms.remove(chatHash)
            socket.chats.values.forEach { rows -> rows.removeAll { it.optString("chat_hash") == chatHash } }
            socket.push(everyone, JSONObject().put("type", "chat_deleted").put("chat_hash", chatHash))
        } else {
            // A member (not the owner) deleting a group or channel for themselves leaves it.
            if (room != null && room.isGroup && room.members[me.hash] != "owner") {
                room.members.remove(me.hash)
                changed(room)
            }
            hiddenChats.getOrPut(me.hash) { ConcurrentHashMap.newKeySet() }.add(chatHash)
            messageList(chatHash).forEach { hiddenFor.getOrPut(it.optString("message_hash")) { ConcurrentHashMap.newKeySet() }.add(me.hash) }
        }
        return ok()
    }

    /**
     * A button of a bot's inline keyboard pressed: the bot that sent the message answers the
     * presser alone with the text of the button whose callback_data came back.
     */
    private fun botCallback(me: FlowChatStubServer.User, chatHash: String, m: JSONObject): JSONObject {
        member(me, chatHash)
        val hash = m.optString("message_hash")
        val rows = messageList(chatHash).firstOrNull { it.optString("message_hash") == hash }
            ?.optJSONObject("reply_markup")?.optJSONArray("inline_keyboard") ?: throw Refused("not_found")
        val button = (0 until rows.length()).flatMap { r -> rows.getJSONArray(r).let { row -> (0 until row.length()).map(row::getJSONObject) } }
            .firstOrNull { it.optString("callback_data") == m.optString("callback_data") } ?: throw Refused("bad_callback")
        return JSONObject().put("type", "bot_callback_answered").put("chat_hash", chatHash).put("message_hash", hash)
            .put("text", button.optString("text"))
    }

    private fun search(me: FlowChatStubServer.User, query: String): JSONObject {
        val q = query.removePrefix("@").lowercase()
        val users = backend.users.values.filter {
            q.isNotEmpty() && it.hash != me.hash && (it.displayName.lowercase().contains(q) || username(it.hash).equals(q, ignoreCase = true))
        }
        val groups = rooms.values.filter { it.isGroup && it.isPublic && q.isNotEmpty() && it.name.lowercase().contains(q) }
        return JSONObject()
            .put("users", JSONArray(users.map { userJson(it.hash, me) }))
            .put(
                "groups",
                JSONArray(groups.map {
                    JSONObject().put("chat_hash", it.hash).put("name", it.name).put("is_channel", it.kind == "channel")
                        .put("members_count", it.members.size).put("group_invite_code", it.inviteCode)
                }),
            )
    }

    /** The user's chat list: rows given from outside first, then the rooms they are in. */
    fun chatRows(me: FlowChatStubServer.User): List<JSONObject> {
        val given = socket.chats[me.hash].orEmpty().toList()
        val hidden = hiddenChats[me.hash].orEmpty()
        val own = rooms.values.filter { it.members.containsKey(me.hash) && it.hash !in hidden && given.none { g -> g.optString("chat_hash") == it.hash } }
            .map { row(it, me.hash) }
            .sortedByDescending { it.optLong("last_message_ts") }
        return given + own
    }

    private fun row(room: Room, viewer: String): JSONObject {
        val peer = room.members.keys.firstOrNull { it != viewer }?.let(backend::userByHash)
        val visible = messageList(room.hash).filter { viewer !in hiddenFor[it.optString("message_hash")].orEmpty() }
        val last = visible.lastOrNull()
        val name = when (room.kind) {
            "dm" -> peer?.displayName.orEmpty()
            "self" -> ""
            else -> room.name
        }
        val row = JSONObject()
            .put("chat_hash", room.hash)
            .put("is_group", room.isGroup)
            .put("is_channel", room.kind == "channel")
            .put("is_self_chat", room.kind == "self")
            .put("contact_hash", if (room.kind == "self") viewer else if (room.kind == "dm") peer?.hash.orEmpty() else "")
            .put("name", name)
            .put("avatar", initials(name.ifEmpty { "FC" }))
            .put("is_online", room.kind == "dm" && peer != null && socket.isOnline(peer.hash))
            .put("is_muted", room.hash in muted[viewer].orEmpty())
            .put("unread_count", visible.count { it.optString("sender_hash") != viewer && viewer !in readBy[it.optString("message_hash")].orEmpty() })
            .put("role", room.members[viewer] ?: "member")
        if (last != null) {
            val created = LocalDateTime.parse(last.getString("created_at"), TIME)
            row.put("last_message", last.optString("message"))
                .put("last_message_photos", last.optJSONArray("photos") ?: JSONArray())
                .put("last_message_sender_hash", last.optString("sender_hash"))
                .put("last_message_is_read", readBy[last.optString("message_hash")].orEmpty().any { it != last.optString("sender_hash") })
                .put("last_message_time", "%02d:%02d".format(created.hour, created.minute))
                .put("last_message_ts", created.atZone(java.time.ZoneId.systemDefault()).toEpochSecond())
        }
        return row
    }

    private fun rowName(chatHash: String, viewer: String): String =
        rooms[chatHash]?.let { row(it, viewer).optString("name") }.orEmpty().ifEmpty { "FlowChat" }

    /** A stored message as [viewer] sees it: read flags are per viewer. */
    private fun view(stored: JSONObject, viewer: String): JSONObject {
        val readers = readBy[stored.optString("message_hash")].orEmpty()
        val mine = stored.optString("sender_hash") == viewer
        return JSONObject(stored.toString())
            .put("is_read", if (mine) readers.isNotEmpty() else viewer in readers)
            .put("read_ack_from_viewer", mine || viewer in readers)
    }

    private fun userJson(hash: String, viewer: FlowChatStubServer.User): JSONObject {
        val u = backend.userByHash(hash)
        val name = u?.displayName.orEmpty()
        return JSONObject().put("user_hash", hash).put("name", name).put("username", username(hash))
            .put("avatar", initials(name)).put("is_online", socket.isOnline(hash)).put("is_self", hash == viewer.hash)
    }

    private fun username(hash: String): String = backend.http.account.usernames[hash].orEmpty()

    private fun prefs(me: FlowChatStubServer.User, chatHash: String): JSONObject =
        JSONObject((preferences["${me.hash}/$chatHash"] ?: JSONObject().put("chat_hash", chatHash).put("theme_preset", "classic").put("wallpaper_url", "")).toString())

    // ---- checks ----

    private fun messageList(chatHash: String): MutableList<JSONObject> =
        socket.messages.getOrPut(chatHash) { Collections.synchronizedList(ArrayList()) }

    private fun messages(chatHash: String) = messageList(chatHash)

    private fun message(chatHash: String, hash: String): JSONObject =
        messageList(chatHash).firstOrNull { it.optString("message_hash") == hash } ?: throw Refused("message_not_found")

    private fun ownMessage(me: FlowChatStubServer.User, chatHash: String, hash: String): JSONObject {
        member(me, chatHash)
        return message(chatHash, hash).also { if (it.optString("sender_hash") != me.hash) throw Refused("forbidden") }
    }

    private fun member(me: FlowChatStubServer.User, chatHash: String) {
        if (chatHash.isEmpty() || roleOf(chatHash, me.hash) == null) throw Refused("not_member")
    }

    private fun room(me: FlowChatStubServer.User, chatHash: String): Room {
        val room = rooms[chatHash]?.takeIf { it.isGroup } ?: throw Refused("group_not_found")
        if (!room.members.containsKey(me.hash)) throw Refused("not_member")
        return room
    }

    private fun admin(me: FlowChatStubServer.User, chatHash: String): Room =
        room(me, chatHash).also { if (it.members[me.hash] == "member") throw Refused("forbidden") }

    private fun owner(me: FlowChatStubServer.User, chatHash: String): Room =
        room(me, chatHash).also { if (it.members[me.hash] != "owner") throw Refused("forbidden") }

    /** Group rows changed: members reload them. */
    private fun changed(room: Room) =
        socket.push(room.members.keys, JSONObject().put("type", "chat_list_refresh").put("chat_hash", room.hash))

    private class Refused(error: String) : Exception(error)

    private companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun now(): String = LocalDateTime.now().format(TIME)

        fun ok(): JSONObject = JSONObject().put("ok", true)

        fun error(message: String): JSONObject = JSONObject().put("type", "error").put("message", message)

        fun initials(name: String): String =
            name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    }
}
