/*
 * Draws the bookmarks sheet: a heading, then a horizontal chip row when collections are available,
 * then one body chosen from a spinner, an error message, an empty-state text or the list of saved
 * posts. The chip row offers all bookmarks, each collection and a new folder. All screen state
 * lives in MutableState holders passed in from outside and shared with the chip and post
 * composables, which read and write the same holders. Because Content reads each holder's value
 * during composition, any change made by those helpers triggers a recomposition that picks the new
 * body.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.BookmarkCollectionUi
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Holds no state of its own: each MutableState is shared with the caller and the helper
 * composables, so writes from any side show up here.
 */
class ProfileDialogsBookmarksSheet6(
    private val scope: CoroutineScope,
    private val repository: FeedRepository,
    private val client: OkHttpClient,
    private val context: Context,
    private val onAuthorClick: (String) -> Unit,
    private val collectionsAvailable: MutableState<Boolean>,
    private val selectedCollectionId: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<FeedPostUi>>,
    private val collections: MutableState<List<BookmarkCollectionUi>>,
    private val error: MutableState<String?>,
    private val showNewFolderDialog: MutableState<Boolean>,
    private val movePost: MutableState<FeedPostUi?>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column-like scope,
     * for example with(sheet) { Content() } from a sheet's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
                Text(
                    text = stringResource(R.string.profile_bookmarks),
                    modifier = Modifier.padding(bottom = 12.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily
                )
                // The chip row is skipped entirely when collectionsAvailable is false, leaving
                // only the heading and the body below.
                if (collectionsAvailable.value) {
                    LazyRow(
                        modifier = Modifier.padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Fixed string keys for the first and last chips cannot clash with the
                        // collection chips, whose keys are their Int ids.
                        item(key = "all") {
                            AllBookmarksChip(scope, repository, collectionsAvailable, selectedCollectionId, loading, posts, collections, error)
                        }
                        // Compose requires unique keys in a lazy list, so two collections with the
                        // same id would fail at runtime.
                        items(collections.value, key = { it.id }) { col ->
                            BookmarkCollectionChip(col, scope, repository, collectionsAvailable, selectedCollectionId, loading, posts, collections, error)
                        }
                        item(key = "new") {
                            NewFolderChip(showNewFolderDialog)
                        }
                    }
                }
                when {
                    // Branch order sets priority: while loading, neither an error nor the empty
                    // text is shown, and an error hides both the empty text and the posts.
                    loading.value -> Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = FlowChatLightColors.primary)
                    }
                    error.value != null -> Text(error.value!!, color = FlowChatLightColors.textMuted, fontFamily = interFontFamily)
                    posts.value.isEmpty() -> Text(
                        text = stringResource(R.string.profile_bookmarks_empty),
                        color = FlowChatLightColors.textMuted,
                        fontFamily = interFontFamily
                    )
                    else -> {
                        // Reads the list once so the lazy items and each BookmarkPostItem see the
                        // same list even if posts is replaced during this composition.
                        val postsSnapshot = posts.value
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Appending the index keeps keys unique when the same postHash appears
                            // twice: hash h at positions 0 and 3 gives h_0 and h_3.
                            itemsIndexed(
                                items = postsSnapshot,
                                key = { index, post -> "${post.postHash}_$index" }
                            ) { _, post ->
                                BookmarkPostItem(
                                    post = post,
                                    postsSnapshot = postsSnapshot,
                                    repository = repository,
                                    client = client,
                                    scope = scope,
                                    context = context,
                                    onAuthorClick = onAuthorClick,
                                    collectionsAvailable = collectionsAvailable,
                                    movePost = movePost,
                                    posts = posts
                                )
                            }
                        }
                    }
                }
            }
        }
}
