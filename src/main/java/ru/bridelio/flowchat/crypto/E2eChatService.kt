package ru.bridelio.flowchat.crypto

/**
 * Единая точка доступа к E2E: шифрование исходящих и расшифровка входящих сообщений.
 */
class E2eChatService(
    val identity: DeviceIdentity,
    val peers: PeerDirectory = PeerDirectory(),
    val sessions: SessionKeyStore = SessionKeyStore(),
    val replay: ReplayGuard = ReplayGuard(),
) {
    private var sequence: Long = 0L
    private val seqLock = Any()

    /** Можно ли зашифровать для [userHash] (есть хотя бы одно известное устройство). */
    fun canEncryptTo(userHash: String): Boolean = peers.devicesForUser(userHash).isNotEmpty()

    /**
     * Зашифровать [plaintext] для всех устройств [peerUserHash] и [extraRecipients]
     * (без повторов по deviceId). Возвращает wire-строку конверта.
     *
     * Бросает [CryptoException], если получателей нет.
     */
    fun seal(peerUserHash: String, plaintext: String, extraRecipients: List<TrustedDevice> = emptyList()): String {
        val known = peers.devicesForUser(peerUserHash)
        val recipients = (known + extraRecipients)
            .distinctBy { it.deviceId }
        if (recipients.isEmpty()) throw CryptoException("no_peer_keys")

        val messageId = E2ePrimitives.newMessageId()
        val seq = synchronized(seqLock) {
            sequence += 1
            sequence
        }
        // Наименьшая версия сеанса среди всех получателей.
        val keyVersion = recipients.minOf { sessions.currentVersion(it.ownerUserHash, it.deviceId) }
        val env = MessageCrypto.encrypt(
            identity = identity,
            recipients = recipients,
            plaintext = plaintext.toByteArray(Charsets.UTF_8),
            messageId = messageId,
            sequence = seq,
            keyVersion = keyVersion,
            sessions = sessions,
        )
        return env.toWire()
    }

    /**
     * Открыть входящее сообщение.
     *
     * - Если строка не envelope — это legacy-текст, возвращаем её как есть.
     * - Если конверт удалось расшифровать — возвращаем открытый текст.
     * - Иначе (не разобрался / не удалось расшифровать) возвращаем [OpenResult.Undecryptable].
     */
    fun open(wire: String, senderUserHash: String): OpenResult {
        if (!MessageEnvelope.isEnvelope(wire)) return OpenResult.Legacy(wire)
        val env = MessageEnvelope.parse(wire) ?: return OpenResult.Undecryptable

        // Запоминаем публичный ключ отправителя из самого конверта (TOFU).
        peers.rememberPublicKey(senderUserHash, env.senderDevice, env.senderPublicKey, "")

        val senderDev = peers.allForUser(senderUserHash).firstOrNull { it.deviceId == env.senderDevice }
        return try {
            val plain = MessageCrypto.decrypt(identity, env, replay, sessions, senderDev)
            OpenResult.Plain(plain.toString(Charsets.UTF_8), env.messageId)
        } catch (_: CryptoException) {
            OpenResult.Undecryptable
        }
    }

    /** Ротация сеанса с устройством-получателем; 0, если устройство не найдено. */
    fun rotatePeer(userHash: String, deviceId: String): Int {
        val dev = peers.devicesForUser(userHash).firstOrNull { it.deviceId == deviceId } ?: return 0
        return sessions.rotate(identity, dev)
    }

    sealed class OpenResult {
        /** Обычный текст без шифрования (legacy). */
        data class Legacy(val text: String) : OpenResult()
        /** Успешно расшифровано. */
        data class Plain(val text: String, val messageId: String) : OpenResult()
        /** Envelope есть, но расшифровать нельзя. */
        data object Undecryptable : OpenResult()
    }

    companion object {
        const val UNDECRYPTABLE_PLACEHOLDER: String = "🔒"
    }
}
