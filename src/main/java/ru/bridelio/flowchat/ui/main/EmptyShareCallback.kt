/*
 * A shared no-op callback that ShareClick passes to shareFeedPost.
 */
package ru.bridelio.flowchat.ui.main

internal object EmptyShareCallback : () -> Unit {
    override fun invoke() = Unit
}
