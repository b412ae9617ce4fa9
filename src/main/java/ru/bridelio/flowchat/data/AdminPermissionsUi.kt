/*
 * Holds seven admin permission flags and converts them to and from a JSONObject with snake_case
 * keys. toJson and fromJson use the same keys, so a round trip keeps every flag. Each flag
 * defaults to false, and ALL sets each one to true.
 */
package ru.bridelio.flowchat.data

import org.json.JSONObject

data class AdminPermissionsUi(
    val canManageMembers: Boolean = false,
    val canAssignAdmins: Boolean = false,
    val canPostContent: Boolean = false,
    val canEditOthersPosts: Boolean = false,
    val canDeleteOthersPosts: Boolean = false,
    val canPinPosts: Boolean = false,
    val canChangeInfo: Boolean = false,
) {
    /**
     * Each put returns the same JSONObject, so the chain builds a single object holding all seven
     * keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("can_manage_members", canManageMembers)
        .put("can_assign_admins", canAssignAdmins)
        .put("can_post_content", canPostContent)
        .put("can_edit_others_posts", canEditOthersPosts)
        .put("can_delete_others_posts", canDeleteOthersPosts)
        .put("can_pin_posts", canPinPosts)
        .put("can_change_info", canChangeInfo)

    companion object {
        /** Every permission granted. */
        val ALL = AdminPermissionsUi(
            canManageMembers = true,
            canAssignAdmins = true,
            canPostContent = true,
            canEditOthersPosts = true,
            canDeleteOthersPosts = true,
            canPinPosts = true,
            canChangeInfo = true,
        )

        fun fromJson(obj: JSONObject?): AdminPermissionsUi {
            // A null object gives all-false permissions, the same as the defaults.
            if (obj == null) return AdminPermissionsUi()
            // optBoolean reads a missing key as false, so partial JSON grants only the flags it
            // names.
            return AdminPermissionsUi(
                canManageMembers = obj.optBoolean("can_manage_members"),
                canAssignAdmins = obj.optBoolean("can_assign_admins"),
                canPostContent = obj.optBoolean("can_post_content"),
                canEditOthersPosts = obj.optBoolean("can_edit_others_posts"),
                canDeleteOthersPosts = obj.optBoolean("can_delete_others_posts"),
                canPinPosts = obj.optBoolean("can_pin_posts"),
                canChangeInfo = obj.optBoolean("can_change_info"),
            )
        }
    }
}
