/*
 * One picker entry holding a char string and a nullable file string.
 */
package ru.bridelio.flowchat.ui.components

internal data class PickerItem(val char: String, val file: String?)
