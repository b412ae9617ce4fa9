/*
 * Immutable snapshot of the author profile screen: loading starts true, both post lists start
 * empty, and error and snackbar carry optional message text.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.AuthorProfileUiData
import ru.bridelio.flowchat.data.FeedPostUi

data class AuthorProfileState(
    val loading: Boolean = true,
    val profile: AuthorProfileUiData? = null,
    val posts: List<FeedPostUi> = emptyList(),
    val pinnedPosts: List<FeedPostUi> = emptyList(),
    val pinnedAvailable: Boolean = false,
    val error: String? = null,
    val snackbar: String? = null,
    val followLoading: Boolean = false,
    val analyticsOpen: Boolean = false,
)
