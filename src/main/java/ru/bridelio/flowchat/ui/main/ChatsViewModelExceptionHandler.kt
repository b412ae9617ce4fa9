/*
 * Logs any uncaught coroutine exception at error level under the ChatsViewModel tag and does
 * nothing else; because it is a context element keyed as CoroutineExceptionHandler, it can be
 * added to a scope's context.
 */
package ru.bridelio.flowchat.ui.main

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ChatsViewModelExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("ChatsViewModel", "Unhandled coroutine exception", exception)
    }
}
