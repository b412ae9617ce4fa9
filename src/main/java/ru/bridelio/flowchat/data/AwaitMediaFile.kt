/*
 * Awaits the sink's result, then awaits that in turn to get the downloaded File.
 */
package ru.bridelio.flowchat.data

import java.io.File

suspend fun ChatWsMediaDownloadSink.awaitMediaFile(): File = await().await()
