/*
 * Shows a full-screen black photo viewer with a horizontal pager of photo pages, a top bar with a
 * menu, and a page counter when there is more than one photo. The caller owns the zoom and menu
 * flags as MutableState objects. Each page writes the zoom flag, and while it is set the pager
 * stops swiping. Download reads the current page when tapped, runs in the caller's coroutine scope
 * and reports through the two callbacks.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.mediaViewerBottomChromePadding
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun FeedPhotoViewerContent(
    onDismiss: () -> Unit,
    pagerState: PagerState,
    urls: List<String>,
    scope: CoroutineScope,
    context: Context,
    httpClient: OkHttpClient,
    state: FeedPhotoViewerState,
    onDownloaded: () -> Unit,
    onDownloadError: (String) -> Unit,
    pageZoomedState: MutableState<Boolean>,
    menuOpenState: MutableState<Boolean>,
) {
    // Delegating to the caller's MutableState objects means writes here reach the caller, and
    // FeedPhotoPageContent receives the same pageZoomedState object.
    var pageZoomed by pageZoomedState
    var menuOpen by menuOpenState

    // The system back gesture closes the viewer the same way the top bar does.
    BackHandler(onBack = onDismiss)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Consumes taps on the backdrop so they don't reach what lies beneath the viewer.
            .pointerInput(Unit) {
                detectTapGestures { }
            },
    ) {
        // Swiping is turned off while a page is zoomed, so horizontal drags pan the image instead
        // of changing pages; one page on each side of the visible one stays composed.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            userScrollEnabled = !pageZoomed,
        ) { page ->
            FeedPhotoPageContent(
                page = page,
                urls = urls,
                state = state,
                pagerState = pagerState,
                onDismiss = onDismiss,
                pageZoomed = pageZoomedState,
            )
        }

        // remember keeps a single lambda across recompositions, so the top bar is not handed a new
        // callback each time.
        val onMenuOpenChange = remember { { open: Boolean -> menuOpen = open } }
        // The keys list every captured value, so the lambda is rebuilt when any of them changes
        // instead of holding old URLs or callbacks.
        val onDownload = remember(urls, pagerState, scope, context, httpClient, state, onDownloaded, onDownloadError) {
            {
                menuOpen = false
                // The page is read when the download is tapped, not at composition; after swiping
                // to page 2, urls[2] is saved.
                val u = urls[pagerState.currentPage]
                scope.launch {
                    downloadPhotoToGallery(context, httpClient, u, state, onDownloaded, onDownloadError)
                }
                // Ending with Unit makes the lambda's result Unit instead of the Job returned by
                // launch.
                Unit
            }
        }
        PhotoViewerTopBar(onDismiss, menuOpen, onMenuOpenChange, onDownload)

        // The counter is one-based: on page 0 of three photos it passes 1 and 3 to
        // feed_photo_index.
        if (urls.size > 1) {
            Text(
                text = stringResource(R.string.feed_photo_index, pagerState.currentPage + 1, urls.size),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .mediaViewerBottomChromePadding()
                    .padding(start = 16.dp, bottom = 12.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                textAlign = TextAlign.Center,
            )
        }
    }
}
