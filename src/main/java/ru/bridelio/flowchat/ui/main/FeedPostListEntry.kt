/*
 * Renders one row of the lazy feed list by fetching the post at index and passing it, together
 * with the view model, repository, HTTP client and every callback unchanged, to FeedPostListItem.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

@Composable
fun LazyItemScope.FeedPostListEntry(
    index: Int,
    items: List<FeedPostUi>,
    viewModel: FeedViewModel,
    repository: FeedRepository,
    httpClient: OkHttpClient,
    onAuthorClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onOpenPostMenu: (FeedPostUi) -> Unit,
    onShareCopied: () -> Unit,
    onPhotoDownloaded: () -> Unit,
    onPhotoDownloadError: (String) -> Unit,
) {
    // The lookup is not bounds-checked, so index must lie within items, or it throws.
    val ui = items[index]
    FeedPostListItem(
        ui = ui,
        viewModel = viewModel,
        repository = repository,
        httpClient = httpClient,
        onAuthorClick = onAuthorClick,
        onMentionClick = onMentionClick,
        onOpenPostMenu = onOpenPostMenu,
        onShareCopied = onShareCopied,
        onPhotoDownloaded = onPhotoDownloaded,
        onPhotoDownloadError = onPhotoDownloadError,
    )
}
