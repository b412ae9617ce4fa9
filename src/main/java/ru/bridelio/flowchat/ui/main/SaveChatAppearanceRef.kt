/*
 * Returns saveChatAppearance bound to this view model; both String arguments may be null.
 */
package ru.bridelio.flowchat.ui.main

internal fun ChatsViewModel.saveChatAppearanceRef(): (String?, String?) -> Unit = ::saveChatAppearance
