/*
 * Suspends until the deferred completes, then returns its JSONObject or rethrows its exception.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

internal suspend inline fun awaitJsonResponse(d: CompletableDeferred<JSONObject>): JSONObject = d.await()
