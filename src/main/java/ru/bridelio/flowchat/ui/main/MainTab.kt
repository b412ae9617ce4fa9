/*
 * Lists the four main screen tabs in declaration order, from Feed to Profile. Each tab pairs a
 * string resource id for its label with an outlined icon.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import ru.bridelio.flowchat.R

enum class MainTab(val labelRes: Int, val icon: ImageVector) {
    Feed(R.string.tab_feed, Icons.Outlined.Newspaper),
    Chats(R.string.tab_chats, Icons.Outlined.Forum),
    Settings(R.string.tab_settings, Icons.Outlined.Settings),
    Profile(R.string.tab_profile, Icons.Outlined.Person),
}
