package ru.bridelio.flowchat.ui.main

/**
 * Returns null for every item, whatever it is passed.
 */
private data object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
