/*
 * Renders the profile's main card as a lazy list item, passing it the profile's fields and wiring
 * its taps to view model calls and shared state. Taps on followers or following write a sheet kind
 * into followSheetKind. An avatar tap either opens the gallery or sets showAvatarMenu. The upload
 * flag is read from profileState each time it is needed.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.bridelio.flowchat.data.ProfileUiData

@Composable
internal fun LazyItemScope.ProfileCardItem(
    profile: ProfileUiData,
    profileViewModel: ProfileViewModel,
    profileState: State<ProfileScreenState>,
    openGalleryForAvatar: () -> Unit,
    followSheetKind: MutableState<String?>,
    showAvatarMenu: MutableState<Boolean>,
) {
    ProfileMainCard(
        displayName = profile.displayName,
        handle = profile.handle,
        avatarLetter = profile.avatarLetter,
        avatarUrl = profile.avatarUrl,
        bio = profile.bio,
        posts = profile.posts,
        followers = profile.followers,
        following = profile.following,
        moderator = profile.isModerator,
        showActions = true,
        uploadingAvatar = profileTabState(profileState).uploadingAvatar,
        onFollowers = { setFollowSheetKind(followSheetKind, "followers") },
        onFollowing = { setFollowSheetKind(followSheetKind, "following") },
        onEdit = profileViewModel::openEdit,
        onAvatarClick = remember(profileState, profile, openGalleryForAvatar) {
            {
                // The upload flag is read when the tap happens, not captured when the lambda is
                // remembered, so a tap during an upload always does nothing.
                if (!profileTabState(profileState).uploadingAvatar) {
                    // A blank avatarUrl (empty or whitespace only) goes straight to the gallery.
                    // Any other URL opens the avatar menu instead.
                    if (profile.avatarUrl.isBlank()) openGalleryForAvatar()
                    else setShowAvatarMenu(showAvatarMenu, true)
                }
            }
        },
        onAccountSwitcher = profileViewModel::openAccountSwitcher,
    )
}

/** The profile tab's state as read now. */
internal fun profileTabState(state: State<ProfileScreenState>): ProfileScreenState = state.value

/** Opens the followers or following sheet ("followers", "following"; null closes it). */
internal fun setFollowSheetKind(state: MutableState<String?>, kind: String?) {
    state.value = kind
}

internal fun setShowAvatarMenu(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}
