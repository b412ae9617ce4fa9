/*
 * Key function that returns null for every item, whatever the item is.
 */
package ru.bridelio.flowchat.ui.main

private object NearbyItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
