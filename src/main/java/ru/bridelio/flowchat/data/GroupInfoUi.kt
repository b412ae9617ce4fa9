/*
 * Data class holding one group or channel's settings, the viewer's standing and its admin list, as
 * built by GroupMappers.parseGroupInfo.
 */
package ru.bridelio.flowchat.data

/**
 * The two subscriber fields have defaults, so the class can be built without them.
 */
data class GroupInfoUi(
    val chatHash: String,
    val isChannel: Boolean,
    val name: String,
    val description: String,
    val membersCanPost: Boolean,
    val groupIsPublic: Boolean,
    val groupInviteCode: String,
    val groupAvatarUrl: String,
    val ownerHash: String,
    val membersCount: Int,
    val isAdmin: Boolean,
    val viewer: GroupViewerUi,
    val admins: List<GroupAdminUi>,
    val subscribersVisible: Boolean = true,
    val subscribersVisibilityToggleAvailable: Boolean = false,
)
