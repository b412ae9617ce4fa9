/*
 * Suspends on the completion deferred, then returns its JSONObject or rethrows its failure.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

internal suspend inline fun awaitUploaded(completeDef: CompletableDeferred<JSONObject>): JSONObject = completeDef.await()
