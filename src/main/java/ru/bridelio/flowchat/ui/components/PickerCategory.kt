/*
 * A labelled group of picker items, kept in list order.
 */
package ru.bridelio.flowchat.ui.components

internal data class PickerCategory(val label: String, val items: List<PickerItem>)
