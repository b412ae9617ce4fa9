/*
 * Renders the profile header for one lazy-list item and builds each header callback from the
 * captured profile, view model and shared state. Taps on followers or following write "followers"
 * or "following" into the shared followSheetKind state. Follow and analytics taps go to the view
 * model, and sharing goes to the share helper. Each callback is remembered, so recompositions
 * reuse it until its keys change.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R

internal class AuthorProfileItemContent(
    private val profile: ru.bridelio.flowchat.data.AuthorProfileUiData,
    private val heroAvatarAnim: Boolean,
    private val viewModel: AuthorProfileViewModel,
    private val onWriteMessage: ((String) -> Unit)?,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: androidx.compose.runtime.State<AuthorProfileState>,
    private val followSheetKind: androidx.compose.runtime.MutableState<String?>,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        // Reading state.value during composition makes this item recompose whenever followLoading
        // changes.
        val followLoading = state.value.followLoading
        // Remembered per view model, so the header gets the same function reference on every
        // recomposition.
        val toggleFollow = androidx.compose.runtime.remember(viewModel) { viewModel::toggleFollow }
        val showFollowers = androidx.compose.runtime.remember(profile) {
            {
                // When follows are unavailable, the tap does nothing and the sheet kind stays as
                // it was.
                if (profile.followsAvailable) {
                    followSheetKind.value = "followers"
                }
            }
        }
        val showFollowing = androidx.compose.runtime.remember(profile) {
            {
                if (profile.followsAvailable) {
                    followSheetKind.value = "following"
                }
            }
        }
        // Null when no write handler was supplied, so the header receives null. Otherwise the
        // callback passes the profile's userHash to the handler.
        val onWrite = onWriteMessage?.let { write ->
            androidx.compose.runtime.remember(write, profile) {
                { write(profile.userHash) }
            }
        }
        // Only the user's own profile gets an analytics callback; any other profile passes null.
        val openAnalytics = if (profile.isSelf) {
            androidx.compose.runtime.remember(viewModel) { viewModel::openAuthorAnalytics }
        } else {
            null
        }
        val share = androidx.compose.runtime.remember(profile, context, scope) {
            {
                // An empty username skips sharing entirely, and no snackbar appears.
                if (profile.username.isNotEmpty()) {
                    shareProfile(context, profile.username) {
                        // showSnackbar suspends, so it runs in a coroutine launched on the
                        // captured scope.
                        scope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.feed_share_copied))
                        }
                    }
                }
            }
        }
        AuthorProfileHeader(
            profile = profile,
            heroAvatarAnimationsEnabled = heroAvatarAnim,
            followLoading = followLoading,
            onToggleFollow = toggleFollow,
            onShowFollowers = showFollowers,
            onShowFollowing = showFollowing,
            onWriteMessage = onWrite,
            onAuthorAnalytics = openAnalytics,
            onShareProfile = share
        )
    }
}
