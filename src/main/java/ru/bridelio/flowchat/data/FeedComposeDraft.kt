package ru.bridelio.flowchat.data

import android.net.Uri

/** Черновик поста. */
data class FeedComposeDraft(
    val text: String,
    val photoUris: List<Uri> = emptyList(),
    val musicUri: Uri? = null,
    val musicTitle: String = "",
    val poll: FeedPollDraft? = null,
)
