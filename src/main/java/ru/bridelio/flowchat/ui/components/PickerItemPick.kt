package ru.bridelio.flowchat.ui.components

/** Обработчик выбора элемента в пикере. */
internal class PickerItemPick(
    private val onPick: (String) -> Unit,
    private val item: PickerItem,
) : () -> Unit {
    /**
     * Passes only item.char to onPick; other PickerItem fields are dropped.
     */
    override fun invoke() {
        onPick(item.char)
    }
}
