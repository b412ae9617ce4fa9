package ru.bridelio.flowchat.ui.main

/**
 * Default content type for list items: always null.
 */
internal object ItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
