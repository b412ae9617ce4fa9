package ru.bridelio.flowchat.ui.main

// Every item has no specific content type; the lookup only checks the index.
class ItemContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, as ItemKeyLambda does.
        items[index]
        return null
    }
}
