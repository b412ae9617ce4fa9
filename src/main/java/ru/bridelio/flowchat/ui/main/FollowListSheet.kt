/*
 * Shows a modal bottom sheet that loads a follow list from the repository for the given kind and
 * optional author. While loading it shows a spinner; otherwise it shows the error text, an empty
 * message or a scrollable list of user rows. Remembered state drives which branch the sheet shows:
 * loading, error and users. A separate actionHash marks the row whose follow toggle is in flight.
 * Tapping a row closes the sheet and passes the user's hash on. A successful toggle rewrites only
 * that user's isFollowing flag and then calls onFollowChanged.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.FollowUserUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowListSheet(
    kind: String,
    title: String,
    repository: FeedRepository,
    authorHash: String? = null,
    onDismiss: () -> Unit,
    onUserClick: (String) -> Unit,
    onFollowChanged: () -> Unit = {},
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height and has no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var users by remember { mutableStateOf<List<FollowUserUi>>(emptyList()) }
    // Holds a single userHash, so starting a toggle on a second row replaces the first row's
    // marker.
    var actionHash by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on kind and authorHash, so changing either cancels the running load and starts a new
    // one. Resetting loading and error first stops a stale error from showing. users keeps the
    // previous list until the new load succeeds.
    LaunchedEffect(kind, authorHash) {
        loading = true
        error = null
        runCatching { repository.loadFollowList(kind, authorHash) }
            .onSuccess {
                users = it
                loading = false
            }
            .onFailure {
                // If the exception has no message, error stays null. With loading false, the sheet
                // then falls through to the users branch and shows the empty text or the previous
                // list.
                error = it.message
                loading = false
            }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFontFamily,
        )
        // Branch order sets priority: loading beats error, and error beats the empty message. A
        // failed load with a message therefore never shows the empty text.
        when {
            loading -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = FlowChatLightColors.primary)
            }
            // error is a delegated var, so the compiler cannot smart-cast it to non-null, and
            // orEmpty supplies the String that Text needs.
            error != null -> Text(
                error.orEmpty(),
                modifier = Modifier.padding(24.dp),
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
            )
            users.isEmpty() -> Text(
                stringResource(R.string.follow_list_empty),
                modifier = Modifier.padding(24.dp),
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
            )
            else -> LazyColumn(
                modifier = Modifier.padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by userHash keeps each row's identity when the list is remapped after a
                // toggle. LazyColumn requires keys to be unique, so the list must not repeat a
                // hash.
                items(users, key = { it.userHash }) { user ->
                    FollowListRow(
                        user = user,
                        // Follow buttons are only offered in the followers list
                        showFollowButton = kind == "followers",
                        isActionPending = actionHash == user.userHash,
                        onClick = {
                            onDismiss()
                            onUserClick(user.userHash)
                        },
                        onFollowClick = {
                            actionHash = user.userHash
                            scope.launch {
                                // The first component of the result is taken as the new following
                                // state, and the second is ignored. On failure the list stays
                                // unchanged and no error is shown.
                                runCatching { repository.toggleFollow(user.userHash) }
                                    .onSuccess { (following, _) ->
                                        users = users.map {
                                            // For example, if user B had isFollowing false and the
                                            // toggle returns true, only B is copied with
                                            // isFollowing true. Every other element is kept as the
                                            // same instance.
                                            if (it.userHash == user.userHash) it.copy(isFollowing = following) else it
                                        }
                                        onFollowChanged()
                                    }
                                // Runs after success or failure; clears the marker only if it still
                                // points at this row, so another row's pending toggle stays disabled.
                                if (actionHash == user.userHash) actionHash = null
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one user: avatar, name and handle. The whole row is clickable. When showFollowButton is
 * true, a follow button is added whose style depends on isFollowing, and it is disabled while
 * isActionPending is true.
 */
@Composable
private fun FollowListRow(
    user: FollowUserUi,
    showFollowButton: Boolean,
    isActionPending: Boolean,
    onClick: () -> Unit,
    onFollowClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws the avatar from the user's url and letter at 44 dp.
        FeedPostAvatar(user.avatarUrl, user.avatarLetter, 44.dp)
        // weight(1f) gives the text column all remaining width, which pushes the optional button
        // to the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                user.displayName,
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            Text(
                user.handle,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
            )
        }
        if (showFollowButton) {
            // A user already followed gets an outlined Unfollow button, and anyone else gets a
            // filled Follow button. Both call the same onFollowClick, which toggles the state.
            if (user.isFollowing) {
                OutlinedButton(onClick = onFollowClick, enabled = !isActionPending) {
                    Text(stringResource(R.string.unfollow))
                }
            } else {
                Button(onClick = onFollowClick, enabled = !isActionPending) {
                    Text(stringResource(R.string.follow))
                }
            }
        }
    }
}
