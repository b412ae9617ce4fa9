/*
 * Compose dialogs and bottom sheets opened from the profile screen. They cover an editor for
 * names, username and bio, a list of saved music tracks that start playback when tapped, and a
 * bookmarks browser with folder filters, folder creation and moving posts between folders. Each
 * sheet keeps its own loading, error and data state in remembered Compose state and fetches once
 * when it first enters composition. In the bookmarks sheet, user actions launch FeedRepository
 * calls in the sheet's coroutine scope and patch the shown post list on success; moves and new
 * folders also reload the current folder. The internal top-level functions at the end run the
 * folder filter, dialog flag, load, move and create steps on MutableState objects the caller owns.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.BookmarkCollectionUi
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.FeedMusicTrack
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.ProfileUiData
import ru.bridelio.flowchat.data.SavedMusicTrackUi
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Edits a copy of the profile fields locally and hands them out only through onSave. While saving
 * is true, every field and button is disabled and outside or back dismissal is ignored, so the
 * dialog stays up until the caller clears saving or closes it.
 */
@Composable
fun ProfileEditDialog(
    profile: ProfileUiData,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit
) {
    // Keyed on profile, so passing a profile that is not equal to the previous one throws away any
    // edits and restarts all four fields from the new values.
    var firstName by remember(profile) { mutableStateOf(profile.firstName) }
    var lastName by remember(profile) { mutableStateOf(profile.lastName) }
    var username by remember(profile) { mutableStateOf(profile.username) }
    // A null bio becomes an empty string so the text field always has a value; saving an untouched
    // null bio therefore sends an empty string, not null.
    var bio by remember(profile) { mutableStateOf(profile.bio.orEmpty()) }

    // While saving is true, onDismissRequest is swallowed so a tap outside or back press cannot
    // close the dialog mid-save.
    AlertDialog(
        onDismissRequest = {
            if (!saving) {
                // onDismiss is called only when no save is running.
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(firstName, lastName, username, bio) },
                enabled = !saving && username.isNotBlank()
            ) {
                // Only username must be non-blank to save; first name, last name and bio may be
                // empty. Values go to onSave untrimmed, in the order first name, last name,
                // username, bio.
                Text(stringResource(R.string.profile_edit_save))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !saving
            ) {
                // Cancel calls onDismiss directly and, like the fields, is disabled during a save.
                Text(stringResource(R.string.profile_edit_cancel))
            }
        },
        title = {
            Text(
                text = stringResource(R.string.profile_edit_title),
                fontFamily = interFontFamily
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // All four fields write straight into the remembered state above and are read back
                // only when Save is pressed.
                OutlinedTextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text(stringResource(R.string.profile_edit_first_name)) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text(stringResource(R.string.profile_edit_last_name)) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text(stringResource(R.string.profile_edit_username)) },
                    singleLine = true
                )
                // Bio is the one multi-line field, capped at four visible lines; the others are
                // singleLine.
                OutlinedTextField(
                    value = bio,
                    onValueChange = { bio = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text(stringResource(R.string.profile_edit_bio)) },
                    maxLines = 4
                )
            }
        }
    )
}

/**
 * Shows the user's saved music tracks, fetched through the loadTracks lambda, in a fully expanded
 * bottom sheet; tapping a row starts playback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedMusicSheet(
    onDismiss: () -> Unit,
    loadTracks: suspend () -> List<SavedMusicTrackUi>
) {
    // Starts true so the spinner shows on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var tracks by remember { mutableStateOf<List<SavedMusicTrackUi>>(emptyList()) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on Unit, so the load runs once per time the sheet enters composition; a new loadTracks
    // lambda passed later does not start another load.
    LaunchedEffect(Unit) {
        loading = true
        // A thrown exception is caught and its message stored; if that message is null, error
        // stays null and the sheet falls through to the empty-list text.
        runCatching { loadTracks() }
            .onSuccess { tracks = it }
            .onFailure { error = it.message }
        // Cleared after either outcome, so the when below moves on to the error, empty or list
        // branch.
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(
                text = stringResource(R.string.profile_music),
                modifier = Modifier.padding(bottom = 12.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            // The branches are checked in order: loading wins over a stored error, and an error
            // wins over an empty or filled list.
            when {
                loading -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = FlowChatLightColors.primary)
                }
                error != null -> Text(
                    text = error!!,
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily
                )
                tracks.isEmpty() -> Text(
                    text = stringResource(R.string.profile_music_empty),
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The index is added to the key so two tracks from the same post stay
                    // distinct: two tracks with postHash "ab" at positions 0 and 1 get keys "ab_0"
                    // and "ab_1".
                    itemsIndexed(tracks, key = { i, t -> "${t.postHash}_$i" }) { _, track ->
                        SavedMusicRow(track)
                    }
                }
            }
        }
    }
}

/**
 * One tappable track row: cover or note icon, title, author name and a play icon.
 */
@Composable
internal fun SavedMusicRow(ui: SavedMusicTrackUi) {
    // clip comes before clickable so the ripple follows the rounded corners, and padding comes
    // after it so the 8 dp margin is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable {
                // The whole row is the play target; it builds a FeedMusicTrack from the row's URL,
                // title, post hash and cover and passes it to the shared FeedMusicPlayer.
                FeedMusicPlayer.play(
                    FeedMusicTrack(
                        url = ui.musicUrl,
                        title = ui.title,
                        postHash = ui.postHash,
                        coverUrl = ui.coverUrl
                    )
                )
            }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A blank cover URL shows the tinted note icon in the same 48 dp box, so rows keep the
            // same width either way.
            if (ui.coverUrl.isNotBlank()) {
                FlowChatAsyncImage(ui.coverUrl, null, Modifier.fillMaxSize())
            } else {
                Icon(Icons.Filled.MusicNote, contentDescription = null, tint = FlowChatLightColors.primary)
            }
        }
        // weight(1f) lets the title and author column take the leftover width, which keeps the
        // play icon at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = ui.title,
                color = FlowChatLightColors.textDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            Text(
                text = ui.authorName,
                color = FlowChatLightColors.textMuted,
                fontSize = 12.sp,
                fontFamily = interFontFamily
            )
        }
        // This icon has a content description and no click handler of its own; taps on it land on
        // the row's clickable.
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = stringResource(R.string.feed_music_play),
            tint = FlowChatLightColors.primary
        )
    }
}

/**
 * Browses the user's bookmarked posts with an optional folder filter. All server work goes through
 * repository in this composable's coroutine scope, and the shown lists are replaced only by
 * successful loads. onFolderSelected receives a folder id as text when a folder chip is picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksSheet(
    httpClient: OkHttpClient,
    repository: FeedRepository,
    onDismiss: () -> Unit,
    onFolderSelected: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var posts by remember { mutableStateOf<List<FeedPostUi>>(emptyList()) }
    var collections by remember { mutableStateOf<List<BookmarkCollectionUi>>(emptyList()) }
    // Mirrors the last successful load; while false, the chip row and each card's move action are
    // hidden.
    var collectionsAvailable by remember { mutableStateOf(false) }
    // null means the all-bookmarks view; otherwise it holds the id of the folder chip last tapped.
    var selectedCollectionId by remember { mutableStateOf<Int?>(null) }
    var showFolderNameDialog by remember { mutableStateOf(false) }
    // Non-null while the move sheet is open for that post; clearing it removes the sheet from
    // composition.
    var movingPost by remember { mutableStateOf<FeedPostUi?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Each call launches its own coroutine and returns at once. A success replaces posts,
    // collections and collectionsAvailable and clears error; a failure keeps the old lists and
    // sets error. When several calls overlap, the last one to finish decides what is shown.
    fun reload(collectionId: Int?) {
        scope.launch {
            loading = true
            runCatching { repository.loadBookmarks(collectionId = collectionId) }
                .onSuccess {
                    posts = it.posts
                    collections = it.collections
                    collectionsAvailable = it.collectionsAvailable
                    error = null
                }
                .onFailure { error = it.message }
            // Reset after either outcome, so the spinner never outlives the request.
            loading = false
        }
    }

    // Replaces the post whose postHash matches with transform's result and keeps every other post
    // as is; if no post matches, the list is unchanged.
    fun updatePost(postHash: String, transform: (FeedPostUi) -> FeedPostUi) {
        posts = posts.map { if (it.postHash == postHash) transform(it) else it }
    }

    // The first load is always the unfiltered view, matching selectedCollectionId's initial null.
    LaunchedEffect(Unit) { reload(null) }

    // The flag is cleared before the create call starts, so the dialog closes whether or not the
    // server accepts the name.
    if (showFolderNameDialog) {
        BookmarkFolderNameDialog(
            onDismiss = { showFolderNameDialog = false },
            onConfirm = { name ->
                showFolderNameDialog = false
                scope.launch {
                    // A failed create sets error. After a success the reload makes the chip row
                    // reflect what the server has, and it stays on the folder being viewed.
                    runCatching { repository.createBookmarkCollection(name) }
                        .onSuccess { reload(selectedCollectionId) }
                        .onFailure { error = it.message }
                }
            }
        )
    }

    // The post is captured when the move sheet opens, so the move targets that post even if the
    // list changes meanwhile.
    movingPost?.let { post ->
        BookmarkMoveSheet(
            collections = collections,
            currentCollectionId = post.collectionId,
            onDismiss = { movingPost = null },
            onSelect = { targetId ->
                movingPost = null
                scope.launch {
                    // The sheet has already been closed by clearing movingPost, so a failure shows
                    // only as the error text.
                    runCatching {
                        repository.moveBookmark(post.postHash, targetId)
                    }.onSuccess {
                        // The moved post is dropped right away, then the reload brings the list in
                        // line with the server for the folder being viewed, which may re-add it.
                        posts = posts.filter { it.postHash != post.postHash }
                        // Reloads selectedCollectionId, not the move target, so the user stays on
                        // the folder they were viewing.
                        reload(selectedCollectionId)
                    }.onFailure { error = it.message }
                }
            }
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(
                text = stringResource(R.string.menu_bookmarks),
                modifier = Modifier.padding(bottom = 12.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            // Without folder support the row is skipped entirely, including its trailing spacer.
            if (collectionsAvailable) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The all chip resets the filter and reloads with null; it does not call
                    // onFolderSelected.
                    BookmarkCollectionChip(
                        label = stringResource(R.string.bookmarks_all_folder),
                        selected = selectedCollectionId == null,
                        onClick = {
                            selectedCollectionId = null
                            reload(null)
                        }
                    )
                    // One chip per folder from the last successful load, in the order the
                    // repository returned them.
                    collections.forEach { folder ->
                        BookmarkCollectionChip(
                            label = folder.name,
                            selected = selectedCollectionId == folder.id,
                            onClick = {
                                selectedCollectionId = folder.id
                                onFolderSelected(folder.id.toString())
                                reload(folder.id)
                            }
                        )
                    }
                    // Always unselected; it only opens the name dialog and changes no filter.
                    BookmarkCollectionChip(
                        label = stringResource(R.string.bookmarks_new_folder),
                        selected = false,
                        onClick = { showFolderNameDialog = true }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            when {
                // Same order as the music sheet: spinner, then error, then the empty text, then
                // the list.
                loading -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = FlowChatLightColors.primary)
                }
                // orEmpty is needed because error is a delegated var that cannot be smart-cast
                // after the check.
                error != null -> Text(
                    text = error.orEmpty(),
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily
                )
                // Also shown when a folder holds no bookmarks, not only when the user has none.
                posts.isEmpty() -> Text(
                    text = stringResource(R.string.bookmarks_empty),
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys are the post hashes, and Compose rejects duplicate keys in one list, so
                    // each postHash must appear at most once in posts.
                    items(posts, key = { it.postHash }) { post ->
                        BookmarkedPostCard(
                            post = post,
                            httpClient = httpClient,
                            onLike = {
                                scope.launch {
                                    // The result is destructured into the new liked flag and like
                                    // count, which replace the card's values; a failed call leaves
                                    // the card unchanged.
                                    runCatching { repository.toggleLike(post.postHash) }
                                        .onSuccess { (liked, count) ->
                                            updatePost(post.postHash) { current ->
                                                current.copy(liked = liked, likesCount = count)
                                            }
                                        }
                                }
                            },
                            onRepost = {
                                scope.launch {
                                    // FeedPostUi keeps no repost state, so the card shows no
                                    // change; the server answer is reported in the snackbar.
                                    runCatching { repository.repost(post.postHash, "") }
                                        .onSuccess {
                                            // Uses the Activity-free context from LocalContext;
                                            // the toast appears only after the repost call returns
                                            // without throwing.
                                            android.widget.Toast.makeText(
                                                context,
                                                context.getString(R.string.feed_snackbar_repost_published),
                                                android.widget.Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                }
                            },
                            onBookmark = {
                                scope.launch {
                                    // next is the bookmark state after the toggle: true marks the
                                    // card bookmarked, false removes the post from this list
                                    // because it is no longer bookmarked. A failure changes
                                    // nothing.
                                    runCatching { repository.toggleBookmark(post.postHash) }
                                        .onSuccess { next ->
                                            if (next) {
                                                updatePost(post.postHash) { it.copy(bookmarked = true) }
                                            } else {
                                                posts = posts.filter { it.postHash != post.postHash }
                                            }
                                        }
                                }
                            },
                            onMove = if (collectionsAvailable) { { movingPost = post } } else null
                        )
                    }
                }
            }
        }
    }
}

/**
 * A rounded filter pill whose fill and text color switch with selected.
 */
@Composable
internal fun BookmarkCollectionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selected chips use the theme primary fill with white text; the others use a fixed background
    // color with dark text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) FlowChatLightColors.primary else Color(0xFFF1F1F5))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else FlowChatLightColors.textDark,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily
        )
    }
}

/**
 * Asks for a new folder name and passes it to onConfirm trimmed.
 */
@Composable
private fun BookmarkFolderNameDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Remembered without a key, so the field starts empty each time the dialog enters composition.
    var name by remember { mutableStateOf("") }
    // onDismiss is the only way the dialog closes on its own; confirming leaves closing to the
    // caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (name.isNotBlank()) onConfirm(name.trim()) },
                enabled = name.isNotBlank()
            ) {
                // Blank or whitespace-only names keep the button disabled, and the click checks
                // again; "  Trips " is passed on as "Trips".
                Text(stringResource(R.string.bookmarks_new_folder))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Reuses the profile editor's cancel string.
                Text(stringResource(R.string.profile_edit_cancel))
            }
        },
        title = {
            Text(
                text = stringResource(R.string.bookmarks_folder_name_title),
                fontFamily = interFontFamily
            )
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
    )
}

/**
 * Lists the all-bookmarks target followed by each folder; tapping any row, including the post's
 * current folder, calls onSelect with that row's id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookmarkMoveSheet(
    collections: List<BookmarkCollectionUi>,
    currentCollectionId: Int?,
    onDismiss: () -> Unit,
    onSelect: (Int?) -> Unit
) {
    // The sheet state is created here, so each opening starts fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp)
        ) {
            Text(
                text = stringResource(R.string.bookmarks_move_to_folder),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            // Stands for no folder and sends null; it is bold when the post currently has no
            // folder.
            Text(
                text = stringResource(R.string.bookmarks_all_folder),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(null) }
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontWeight = if (currentCollectionId == null) FontWeight.Bold else FontWeight.Normal,
                fontFamily = interFontFamily
            )
            // The folder matching currentCollectionId is bolded to show where the post is now.
            collections.forEach { folder ->
                Text(
                    text = folder.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(folder.id) }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    color = FlowChatLightColors.textDark,
                    fontSize = 15.sp,
                    fontWeight = if (currentCollectionId == folder.id) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = interFontFamily
                )
            }
        }
    }
}

/**
 * A bookmarked post in the bookmarks sheet: author, text, first photo and the like, repost,
 * bookmark and (when folders are available) move actions.
 */
@Composable
private fun BookmarkedPostCard(
    post: FeedPostUi,
    httpClient: OkHttpClient,
    onLike: () -> Unit,
    onRepost: () -> Unit,
    onBookmark: () -> Unit,
    onMove: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(FlowChatLightColors.border.copy(alpha = 0.18f))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank avatar URL falls back to the author's letter, drawn in white on the
            // primary-colored circle.
            Box(
                modifier = Modifier.size(36.dp).clip(androidx.compose.foundation.shape.CircleShape).background(FlowChatLightColors.primary),
                contentAlignment = Alignment.Center
            ) {
                if (post.authorAvatarUrl.isNotBlank()) {
                    FlowChatAsyncImage(model = post.authorAvatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
                } else {
                    Text(post.authorAvatarLetter, color = Color.White, fontWeight = FontWeight.Bold, fontFamily = interFontFamily)
                }
            }
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(post.authorName, color = FlowChatLightColors.textDark, fontWeight = FontWeight.SemiBold, fontFamily = interFontFamily)
                Text(post.createdAtLabel, color = FlowChatLightColors.textMuted, fontSize = 12.sp, fontFamily = interFontFamily)
            }
        }
        // Blank bodies are skipped so photo-only posts have no empty gap; long bodies stop at
        // eight lines.
        if (post.body.isNotBlank()) {
            Text(
                text = post.body,
                modifier = Modifier.padding(top = 8.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontFamily = interFontFamily,
                maxLines = 8
            )
        }
        // Only the first photo is shown, at a fixed 180 dp height; a post with no photos shows
        // none.
        post.photoUrls.firstOrNull()?.let { url ->
            FlowChatAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is the like string, a space and the count, so a count of 12 appends " 12";
            // it is highlighted while post.liked is true.
            BookmarkCardAction(stringResource(R.string.feed_like) + " " + post.likesCount, post.liked, onLike)
            // Never highlighted, since the card has no repost state to reflect.
            BookmarkCardAction(stringResource(R.string.feed_repost), false, onRepost)
            BookmarkCardAction(stringResource(R.string.feed_bookmark), post.bookmarked, onBookmark)
            // The move action exists only when the sheet passes a handler, which it does only
            // while folders are available.
            if (onMove != null) {
                BookmarkCardAction(stringResource(R.string.bookmarks_move_to_folder), false, onMove)
            }
        }
    }
}

@Composable
private fun BookmarkCardAction(text: String, active: Boolean, onClick: () -> Unit) {
    // Clip, then clickable, then padding, so the ripple is rounded and the 4 dp margin is
    // tappable; active text takes the primary color.
    Text(
        text = text,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(4.dp),
        color = if (active) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFontFamily
    )
}

/** The bookmarks sheet's folder filter; null is the "all" view. */
internal fun bookmarksSheetSelectedCollectionId(selectedCollectionId: MutableState<Int?>): Int? =
    selectedCollectionId.value

/**
 * Writes the folder filter into caller-owned state; null selects the all view.
 */
internal fun bookmarksSheetSetSelectedCollectionId(selectedCollectionId: MutableState<Int?>, value: Int?) {
    selectedCollectionId.value = value
}

/**
 * Sets the caller-owned flag that shows or hides the new folder dialog.
 */
internal fun bookmarksSheetSetShowNewFolderDialog(showNewFolderDialog: MutableState<Boolean>, value: Boolean) {
    showNewFolderDialog.value = value
}

/**
 * The bookmarks sheet's load, on caller-owned state: like BookmarksSheet's reload, a failure keeps
 * the posts and folders shown and only sets error, which a successful load clears.
 */
internal fun reloadBookmarksSheet(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    repository: FeedRepository,
    posts: MutableState<List<FeedPostUi>>,
    collections: MutableState<List<BookmarkCollectionUi>>,
    collectionsAvailable: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedCollectionId: Int?,
) {
    // Returns at once; loading stays true until the launched load finishes, so callers watch the
    // state rather than wait on this call.
    scope.launch {
        loading.value = true
        runCatching { repository.loadBookmarks(collectionId = selectedCollectionId) }
            .onSuccess {
                posts.value = it.posts
                collections.value = it.collections
                collectionsAvailable.value = it.collectionsAvailable
                error.value = null
            }
            .onFailure { error.value = it.message }
        // Cleared after both outcomes, as in BookmarksSheet's own reload.
        loading.value = false
    }
}

/** A folder picked for [post] in the move sheet: moves the bookmark there, then reloads. */
internal fun onMoveBookmarkToFolder(
    scope: kotlinx.coroutines.CoroutineScope,
    selectedCollectionId: MutableState<Int?>,
    repository: FeedRepository,
    post: FeedPostUi,
    loading: MutableState<Boolean>,
    posts: MutableState<List<FeedPostUi>>,
    collections: MutableState<List<BookmarkCollectionUi>>,
    collectionsAvailable: MutableState<Boolean>,
    error: MutableState<String?>,
    showNewFolderDialog: MutableState<Boolean>,
    collectionId: Int,
) {
    // The work runs inside a coroutine launched in scope, so this returns before the move starts;
    // the same scope is also passed along with the caller's state objects.
    scope.launch {
        moveBookmarkAndReload(repository, post, collectionId, selectedCollectionId, scope, loading, posts, collections, collectionsAvailable, error)
    }
}

/** A name confirmed in the new folder dialog: closes it, creates the folder, then reloads. */
internal fun onCreateBookmarkFolder(
    scope: kotlinx.coroutines.CoroutineScope,
    selectedCollectionId: MutableState<Int?>,
    repository: FeedRepository,
    loading: MutableState<Boolean>,
    posts: MutableState<List<FeedPostUi>>,
    collections: MutableState<List<BookmarkCollectionUi>>,
    collectionsAvailable: MutableState<Boolean>,
    error: MutableState<String?>,
    showNewFolderDialog: MutableState<Boolean>,
    name: String,
) {
    // The dialog flag is cleared first and synchronously, so the dialog closes before the create
    // call runs and whatever its outcome.
    bookmarksSheetSetShowNewFolderDialog(showNewFolderDialog, false)
    scope.launch {
        // Runs in a new coroutine in scope with the caller's state objects and the current folder
        // filter.
        createBookmarkCollectionAndReload(repository, name, selectedCollectionId, scope, loading, posts, collections, collectionsAvailable, error)
    }
}
