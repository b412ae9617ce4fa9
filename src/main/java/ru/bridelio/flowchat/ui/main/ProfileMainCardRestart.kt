/*
 * Holds every argument of one profile main card call, plus the changed and default flag words, as
 * a function of a Composer and an Int. Invoking it calls profileMainCardContent with the stored
 * values, the given composer and the force value. No field changes after construction, so each
 * invocation repeats the call with the same inputs.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer

private class ProfileMainCardRestart(
    private val displayName: String,
    private val handle: String,
    private val avatarLetter: String,
    private val avatarUrl: String,
    private val bio: String,
    private val posts: String,
    private val followers: String,
    private val following: String,
    private val moderator: Boolean,
    private val showActions: Boolean,
    private val uploadingAvatar: Boolean,
    private val onFollowers: () -> Unit,
    private val onFollowing: () -> Unit,
    private val onEdit: () -> Unit,
    private val onAvatarClick: () -> Unit,
    private val onAccountSwitcher: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        profileMainCardContent(
            displayName,
            handle,
            avatarLetter,
            avatarUrl,
            bio,
            posts,
            followers,
            following,
            moderator,
            showActions,
            uploadingAvatar,
            onFollowers,
            onFollowing,
            onEdit,
            onAvatarClick,
            onAccountSwitcher,
            changedFlags,
            changedFlags1,
            defaultFlags,
            composer,
            force,
        )
    }
}
