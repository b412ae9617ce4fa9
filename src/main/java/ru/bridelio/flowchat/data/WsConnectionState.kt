/*
 * Lists four connection states: disconnected, connecting, connected and error.
 */
package ru.bridelio.flowchat.data

enum class WsConnectionState {
    Disconnected, Connecting, Connected, Error,
}
