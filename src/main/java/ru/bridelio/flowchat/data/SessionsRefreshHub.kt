/*
 * Process-wide signal that asks listeners to reload sessions. Without replay, a request made when
 * nobody is collecting is lost, and the single extra buffer slot lets one pending request wait
 * while others are dropped.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object SessionsRefreshHub {
    private val _events = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun requestRefresh() {
        // tryEmit never suspends, and its false result on a full buffer is ignored.
        _events.tryEmit(Unit)
    }
}
