/*
 * No-op callback for places that require a () -> Unit value.
 */
package ru.bridelio.flowchat.ui.main

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
