/*
 * Enumerates the settings screens as constants, from Root through the nearby chat screen.
 */
package ru.bridelio.flowchat.ui.main

enum class SettingsRoute {
    Root,
    Bots,
    Language,
    Chats,
    Appearance,
    Security,
    Privacy,
    Notifications,
    Calls,
    Premium,
    Cache,
    About,
    Proxy,
    Debug,
    Nearby,
    /** Экран чата поблизости. */
    NearbyChat
}
