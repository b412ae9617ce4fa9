package ru.bridelio.flowchat.transport

/** Абстракция канала доставки для TransportManager. */
interface MessageTransport {
    val id: String
    suspend fun send(packet: TransportPacket): TransportSendResult
    /**
     * Managers check this before each send and skip transports that return false.
     */
    fun isAvailable(): Boolean
}
