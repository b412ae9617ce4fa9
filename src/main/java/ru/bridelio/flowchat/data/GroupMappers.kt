/*
 * Turns org.json objects into the group UI models. parseGroupInfo builds one GroupInfoUi together
 * with its viewer and admin list, and parseMembers builds the member list. Missing fields fall
 * back to defaults instead of throwing. Admin or member entries whose user_hash is blank after
 * trimming are dropped. Avatar and media URLs pass through FeedMappers.resolveMediaUrl before they
 * are stored.
 */
package ru.bridelio.flowchat.data

import org.json.JSONArray
import org.json.JSONObject

object GroupMappers {
    fun parseGroupInfo(obj: JSONObject): GroupInfoUi {
        val viewerObj = obj.optJSONObject("viewer")
        // With no viewer object, every flag falls back to false and role to "member", and
        // permissions come from AdminPermissionsUi.fromJson called with null.
        val viewer = GroupViewerUi(
            role = viewerObj?.optString("role")?.takeIf { it.isNotBlank() } ?: "member",
            isOwner = viewerObj?.optBoolean("is_owner") ?: false,
            isAdmin = viewerObj?.optBoolean("is_admin") ?: false,
            isMuted = viewerObj?.optBoolean("is_muted") ?: false,
            isBanned = viewerObj?.optBoolean("is_banned") ?: false,
            permissions = AdminPermissionsUi.fromJson(viewerObj?.optJSONObject("permissions")),
        )
        // mapNotNull skips array slots that are not objects and admins that parseAdmin rejects; a
        // missing admins array gives an empty list.
        val admins = obj.optJSONArray("admins")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> parseAdmin(arr.optJSONObject(i)) }
        } ?: emptyList()

        // members_can_post and subscribers_visible default to true when absent, while the other
        // flags default to false; both hashes are trimmed of surrounding whitespace.
        return GroupInfoUi(
            chatHash = obj.optString("chat_hash").trim(),
            isChannel = obj.optBoolean("is_channel"),
            name = obj.optString("name"),
            description = obj.optString("description"),
            membersCanPost = obj.optBoolean("members_can_post", true),
            groupIsPublic = obj.optBoolean("group_is_public"),
            groupInviteCode = obj.optString("group_invite_code"),
            groupAvatarUrl = FeedMappers.resolveMediaUrl(obj.optString("group_avatar_url")),
            ownerHash = obj.optString("owner_hash").trim(),
            membersCount = obj.optInt("members_count", 0),
            isAdmin = obj.optBoolean("is_admin"),
            viewer = viewer,
            admins = admins,
            subscribersVisible = obj.optBoolean("subscribers_visible", true),
            subscribersVisibilityToggleAvailable = obj.optBoolean("subscribers_visibility_toggle_available", false),
        )
    }

    private fun parseAdmin(obj: JSONObject?): GroupAdminUi? {
        obj ?: return null
        val userHash = obj.optString("user_hash").trim()
        // A hash of only spaces, such as "  ", trims to empty, so that admin is left out of the
        // list.
        if (userHash.isEmpty()) return null
        // The avatar keeps at most two characters, so "Anna" becomes "An"; a blank value becomes
        // "?".
        return GroupAdminUi(
            userHash = userHash,
            name = obj.optString("name"),
            avatar = obj.optString("avatar").ifBlank { "?" }.take(2),
            avatarColor = obj.optString("avatar_color").ifBlank { "#7c3aed" },
            avatarUrl = FeedMappers.resolveMediaUrl(obj.optString("avatar_url")),
            role = obj.optString("role").ifBlank { "member" },
            permissions = AdminPermissionsUi.fromJson(obj.optJSONObject("permissions")),
        )
    }

    /**
     * Accepts either a parsed JSONArray or its JSON text; null, malformed text or any other type
     * gives an empty list.
     */
    fun parseMembers(raw: Any?): List<GroupMemberUi> {
        val arr = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        } ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            val userHash = obj.optString("user_hash").trim()
            // Members follow the same rules as parseAdmin: slots that are not objects and blank
            // hashes are skipped, and role defaults to "member".
            if (userHash.isEmpty()) return@mapNotNull null
            GroupMemberUi(
                userHash = userHash,
                name = obj.optString("name"),
                avatar = obj.optString("avatar").ifBlank { "?" }.take(2),
                avatarColor = obj.optString("avatar_color").ifBlank { "#7c3aed" },
                avatarUrl = FeedMappers.resolveMediaUrl(obj.optString("avatar_url")),
                isOnline = obj.optBoolean("is_online"),
                isSelf = obj.optBoolean("is_self"),
                role = obj.optString("role").ifBlank { "member" },
            )
        }
    }
}
