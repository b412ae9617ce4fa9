/*
 * Shared function that ignores its argument and always returns null.
 */
package ru.bridelio.flowchat.ui.components

@PublishedApi
internal object NullItemLambda: Function1<Any, Nothing?> {
    override fun invoke(index: Any): Nothing? = null
}
