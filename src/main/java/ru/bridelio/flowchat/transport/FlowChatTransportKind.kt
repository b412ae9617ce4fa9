package ru.bridelio.flowchat.transport

/**
 * Типы каналов доставки сообщений (единая политика маршрутов).
 */
enum class FlowChatTransportKind {
    /**
     * Adding a kind also needs a branch in wireLabel, whose when has no else.
     */
    WEBSOCKET,
    BLE_DIRECT,
    BLE_RELAY,
    INTERNET_RELAY,
    PENDING,
    UNSUPPORTED_TRANSPORT,
}
