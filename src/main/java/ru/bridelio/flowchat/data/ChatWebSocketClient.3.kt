package ru.bridelio.flowchat.data

import org.json.JSONObject

// Group and channel operations: creating and joining, reading group info and members,
// and managing members and admin permissions.
class ChatWebSocketClient {

    private var session: SavedSession? = null

    /**
     * isChannel picks the request type, the error texts and the fallback initials.
     */
    private suspend fun createGroupOrChannel(
        title: String,
        isPublic: Boolean,
        description: String,
        isChannel: Boolean,
    ): ChatListItemUi {
        // Trimming before the check rejects whitespace-only titles. The trimmed title is both sent
        // and used in the fallback entry.
        val t = title.trim()
        if (t.isEmpty()) {
            throw ApiException("ws", if (isChannel) "Введите название канала" else "Введите название группы", 0)
        }
        val data = JSONObject()
            .put("title", t)
            .put("description", description.trim())
            .put("is_public", isPublic)
        // 60_000 ms is a 60-second wait for the server's reply.
        val resp = sendRequest(
            type = if (isChannel) "create_channel" else "create_group",
            data = data,
            timeoutMs = 60_000
        )
        // The server answers creation with the new chat's hash. A missing or blank hash is treated
        // as a failed creation and raised as an ApiException with code 0.
        val chatHash = resp.optString("chat_hash").trim()
        if (chatHash.isEmpty()) {
            throw ApiException("ws", if (isChannel) "Не удалось создать канал" else "Не удалось создать группу", 0)
        }
        // With no saved session this is an empty string, so the fallback entry carries an empty
        // owner hash.
        val myHash = session?.userHash.orEmpty()
        // Fall back to a locally built entry when the refreshed list doesn't contain the new chat yet
        return refreshChats().find { it.chatHash == chatHash } ?: ChatListItemUi(
            chatHash,
            "",
            t,
            if (isChannel) "КН" else "ГР",
            "#7c3aed",
            resp.optString("group_avatar_url").trim(),
            false,
            0,
            "",
            "",
            0L,
            myHash,
            true,
            true,
            true,
            false,
            resp.optString("group_avatar_url").trim(),
            null,
            isChannel,
            memberRole = "owner"
        )
    }

    suspend fun joinGroupByInvite(inviteCode: String): String {
        val code = inviteCode.trim()
        if (code.isEmpty()) throw ApiException("ws", "Некорректная ссылка", 0)
        val resp = sendRequest(
            type = "join_group_by_invite",
            data = JSONObject().put("invite_code", code),
            timeoutMs = 60_000
        )
        // No blank check here, so a response without "chat_hash" returns an empty string rather
        // than throwing.
        return resp.optString("chat_hash").trim()
    }

    suspend fun getGroupInfo(chatHash: String): GroupInfoUi {
        val h = chatHash.trim()
        if (h.isEmpty()) throw ApiException("ws", "Некорректный чат", 0)
        val resp = sendRequest(
            type = "get_group_info",
            data = JSONObject().put("chat_hash", h),
            timeoutMs = 60_000
        )
        return GroupMappers.parseGroupInfo(resp)
    }

    suspend fun getGroupMembers(chatHash: String): List<GroupMemberUi> {
        val h = chatHash.trim()
        // A blank hash returns an empty list without sending a request, unlike getGroupInfo, which
        // throws.
        if (h.isEmpty()) return emptyList()
        val resp = sendRequest(
            type = "get_group_members",
            data = JSONObject().put("chat_hash", h),
            timeoutMs = 60_000
        )
        return GroupMappers.parseMembers(resp.opt("members"))
    }

    suspend fun groupAddMember(chatHash: String, userHash: String): Boolean {
        val resp = sendRequest(
            type = "group_add_member",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim()),
            timeoutMs = 60_000
        )
        // A response without an "ok" field counts as success; only an explicit false makes this
        // return false. The same rule holds for the other member and admin calls.
        return resp.optBoolean("ok", true)
    }

    suspend fun groupRemoveMember(chatHash: String, userHash: String, ban: Boolean = false): Boolean {
        val resp = sendRequest(
            type = "group_remove_member",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim())
                .put("ban", ban),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun setAdmin(chatHash: String, userHash: String, permissions: AdminPermissionsUi): Boolean {
        val resp = sendRequest(
            type = "set_admin",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim())
                .put("permissions", permissions.toJson()),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun updateAdminPermissions(
        chatHash: String,
        userHash: String,
        permissions: AdminPermissionsUi
    ): Boolean {
        val resp = sendRequest(
            type = "update_admin_permissions",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim())
                .put("permissions", permissions.toJson()),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun revokeAdmin(chatHash: String, userHash: String): Boolean {
        val resp = sendRequest(
            type = "revoke_admin",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim()),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

}
