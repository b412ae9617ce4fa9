/*
 * Returns the preview metadata that ChatLinkPreviewLoader.load gives for a URL, or null.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatLinkPreviewLoader
import ru.bridelio.flowchat.data.ChatLinkPreviewMeta

internal suspend fun loadLinkPreview(url: String): ChatLinkPreviewMeta? =
    ChatLinkPreviewLoader.load(url)
