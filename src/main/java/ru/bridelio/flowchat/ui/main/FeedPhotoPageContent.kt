/*
 * Renders the pager page at index page as a full-size PhotoViewerPage for the matching URL,
 * forwarding the viewer state's chat and message hashes and sending tap dismissal to onDismiss.
 * Zoom reports go into pageZoomed, a MutableState that the caller owns and shares across pages.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun PagerScope.FeedPhotoPageContent(
    page: Int,
    urls: List<String>,
    state: FeedPhotoViewerState,
    pagerState: PagerState,
    onDismiss: () -> Unit,
    pageZoomed: MutableState<Boolean>,
) {
    // page must be a valid index into urls, or the list lookup throws.
    val url =
            urls[page]
            PhotoViewerPage(
                url = url,
                chatHash = state.chatHash,
                messageHash = state.messageHash,
                modifier = Modifier.fillMaxSize(),
                onZoomChanged = {
                    // Only the visible page reports its zoom state
                    if (page == pagerState.currentPage) pageZoomed.value = it
                },
                onTapDismiss = onDismiss,
            )
}
