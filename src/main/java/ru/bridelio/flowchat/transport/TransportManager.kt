/*
 * Wraps one primary transport and an ordered list of fallback transports. Availability is checked
 * on every call, and an unavailable channel is reported as a TemporaryFailure instead of being
 * sent to.
 */
package ru.bridelio.flowchat.transport

/**
 * Выбор канала доставки: основной транспорт и запасные экспериментальные.
 */
class TransportManager(
    private val primary: MessageTransport,
    private val experimental: List<MessageTransport> = emptyList(),
) {
    /**
     * Primary comes first, followed by the available experimental transports in list order. The
     * result may be empty.
     */
    fun activeTransports(includeExperimental: Boolean): List<MessageTransport> {
        val list = ArrayList<MessageTransport>(1 + experimental.size)
        if (primary.isAvailable()) list.add(primary)
        if (includeExperimental) {
            list.addAll(experimental.filter { it.isAvailable() })
        }
        return list
    }

    suspend fun sendPrimary(packet: TransportPacket): TransportSendResult =
        if (!primary.isAvailable()) {
            TransportSendResult.TemporaryFailure("primary_unavailable")
        } else {
            primary.send(packet)
        }

    suspend fun sendFallback(packet: TransportPacket): TransportSendResult {
        // Only the first available fallback is tried; its result is returned as is, with no retry
        // on later ones.
        val t = experimental.firstOrNull { it.isAvailable() }
            ?: return TransportSendResult.TemporaryFailure("no_fallback")
        return t.send(packet)
    }
}
