/*
 * A coroutine exception handler that writes each uncaught coroutine exception, with its stack
 * trace, to the Android error log under the ChatWebSocketClient tag.
 */
package ru.bridelio.flowchat.data

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Логирует необработанные исключения в корутинах WS-клиента.
 */
class ChatExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Only logs; the context argument is unused.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("ChatWebSocketClient", "Unhandled coroutine exception", exception)
    }
}
