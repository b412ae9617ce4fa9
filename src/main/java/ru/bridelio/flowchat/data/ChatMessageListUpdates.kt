/*
 * Pure functions that fold push, ack, delete, burn and edit events and server pages into an
 * immutable list of ChatMessageUi rows. Rows are keyed by messageHash. An optimistic row carries
 * its temp id either as its messageHash or as clientTempId, and bindAck moves such a row onto the
 * server hash while keeping the temp id. mergeIncoming, applyAck and mergeServerPage use that link
 * to replace optimistic rows in place rather than adding duplicates. appendPushed, applyDeleted,
 * applyBurned, applyEdited and clearUploadKeys hand back the input instance when nothing matched,
 * so callers can compare by reference.
 */
package ru.bridelio.flowchat.data

import org.json.JSONArray

/**
 * Pure merge helpers: push/ack/unsend events → current message list.
 */
object ChatMessageListUpdates {

    /**
     * Folds each incoming message through mergeIncoming in order. For example, incoming [A, A]
     * with A new appends A once, because the second pass finds its hash already present.
     */
    fun appendPushed(
        current: List<ChatMessageUi>,
        incoming: List<ChatMessageUi>
    ): List<ChatMessageUi> {
        if (incoming.isEmpty()) return current
        var next = current
        var changed = false
        for (msg in incoming) {
            val merged = mergeIncoming(next, msg)
            // mergeIncoming returns its input list untouched when it skips a message, so an
            // identity check is enough to detect a change.
            if (merged !== next) {
                changed = true
                next = merged
            }
        }
        return when {
            changed -> next
            else -> current
        }
    }

    fun applyAck(
        current: List<ChatMessageUi>,
        tempId: String,
        serverHash: String
    ): List<ChatMessageUi> {
        // Blank ids are ignored, and a temp id that matches no row leaves the list unchanged.
        val cleanTemp = tempId.trim()
        val cleanHash = serverHash.trim()
        if (cleanTemp.isEmpty() || cleanHash.isEmpty()) {
            return current
        }
        val hasTemp = current.any { matchesTempId(it, cleanTemp) }
        val hasHash = current.any { it.messageHash == cleanHash }
        return when {
            !hasTemp -> current
            // Already acknowledged: the server hash only sits on the row bound to this temp id.
            current.any { it.messageHash == cleanHash && matchesTempId(it, cleanTemp) } &&
                !current.any { it.messageHash == cleanHash && !matchesTempId(it, cleanTemp) } -> current
            // The server row already arrived as a separate row, for example by push before the
            // ack. That duplicate is dropped and the temp row takes its hash. So [t1, h9] with
            // ack(t1, h9) becomes one row h9 bound to t1.
            hasHash -> current.mapNotNull { msg ->
                when {
                    matchesTempId(msg, cleanTemp) -> bindAck(msg, cleanTemp, cleanHash)
                    msg.messageHash == cleanHash -> null
                    else -> msg
                }
            }
            else -> current.map { msg ->
                if (matchesTempId(msg, cleanTemp)) bindAck(msg, cleanTemp, cleanHash) else msg
            }
        }
    }

    /**
     * Merges an authoritative [server] page with the local rows that [keepLocal] retains
     * and that the server page has not matched yet.
     */
    fun mergeServerPage(
        local: List<ChatMessageUi>,
        server: List<ChatMessageUi>,
        keepLocal: (ChatMessageUi) -> Boolean = { it.isClientOptimistic() }
    ): List<ChatMessageUi> {
        // An empty side short-circuits, so keepLocal and the rebinding pass run only when both
        // lists have rows.
        if (local.isEmpty()) return server
        if (server.isEmpty()) return local

        val serverHashes = HashSet<String>(server.size).apply {
            server.forEach { add(it.messageHash) }
        }
        // A later local row with the same hash overwrites an earlier one. The map is read when
        // building the output to reuse an equal local instance.
        val localByHash = LinkedHashMap<String, ChatMessageUi>().apply {
            local.forEach { put(it.messageHash, it) }
        }

        // Holds both the local hashes and the temp ids consumed by a rebind, so each local row
        // pairs with at most one server row.
        val usedLocalKeys = HashSet<String>()
        // Maps a rebound local hash to its server hash, so local rows that preceded it attach
        // before the server row and not before a hash the page lacks.
        val reboundHashes = HashMap<String, String>()
        val serverOrdered = ArrayList<ChatMessageUi>(server.size)

        for (srv in server) {
            val clientTempId = srv.clientTempId?.trim().orEmpty()
            if (clientTempId.isNotEmpty()) {
                // A candidate must not already be on the page, must match the temp id and must not
                // already be claimed.
                val match = local.firstOrNull { loc ->
                    loc.messageHash !in serverHashes &&
                        matchesTempId(loc, clientTempId) &&
                        loc.messageHash !in usedLocalKeys
                }
                if (match != null) {
                    usedLocalKeys.add(match.messageHash)
                    reboundHashes[match.messageHash] = srv.messageHash
                    match.clientTempId?.trim()?.takeIf { it.isNotEmpty() }?.let(usedLocalKeys::add)
                    // Server fields win unless blank. Content stays local when the server row has
                    // neither text nor photos. The e2e and nearby flags are ORed, so neither side
                    // can clear them.
                    serverOrdered.add(
                        bindAck(match, clientTempId, srv.messageHash).copy(
                            text = srv.text.ifBlank { match.text },
                            content = if (srv.content.text.isBlank() && srv.content.photos.isEmpty()) {
                                match.content
                            } else {
                                srv.content
                            },
                            createdAt = srv.createdAt.ifBlank { match.createdAt },
                            dayYmd = srv.dayYmd.ifBlank { match.dayYmd },
                            isOutgoing = srv.isOutgoing,
                            isRead = srv.isRead,
                            clientTempId = clientTempId,
                            isPending = false,
                            isE2e = srv.isE2e || match.isE2e,
                            transport = srv.transport.ifBlank { match.transport },
                            deliveredViaNearby = match.deliveredViaNearby || srv.deliveredViaNearby,
                        ),
                    )
                    continue
                }
            }
            serverOrdered.add(srv)
        }

        // locals maps a server hash to the kept local rows emitted just before it; tail holds the
        // kept rows after the last local row the page covers.
        val locals = LinkedHashMap<String, ArrayList<ChatMessageUi>>()
        val tail = ArrayList<ChatMessageUi>()
        val pending = ArrayList<ChatMessageUi>()

        // Local rows kept since the previous server row are placed before [after], or at the end.
        fun attachPending(after: String?) {
            for (msg in pending) {
                // keepLocal decides which unmatched local rows survive; by default only
                // client-optimistic ones do.
                if (!keepLocal(msg)) continue
                if (msg.messageHash in serverHashes || msg.messageHash in usedLocalKeys) continue
                val tid = msg.clientTempId?.trim()
                // A row whose temp id was already used by a rebind is already represented by the
                // bound server row.
                if (!tid.isNullOrEmpty() && tid in usedLocalKeys) continue
                if (after != null) {
                    locals.getOrPut(after) { ArrayList() }.add(msg)
                } else {
                    tail.add(msg)
                }
            }
            pending.clear()
        }

        // Walks local order. Each local row the page covers flushes the rows gathered before it.
        // With local [t1, h5] and h5 on the page, t1 is placed just before h5.
        for (loc in local) {
            if (loc.messageHash in serverHashes || loc.messageHash in usedLocalKeys) {
                attachPending(reboundHashes[loc.messageHash] ?: loc.messageHash)
                continue
            }
            pending.add(loc)
        }
        attachPending(null)

        val out = ArrayList<ChatMessageUi>(serverOrdered.size + tail.size + 4)
        for (srv in serverOrdered) {
            locals[srv.messageHash]?.let { out.addAll(it) }
            // Reusing the local instance when it equals the server row keeps row identity stable
            // for unchanged messages.
            out.add(localByHash[srv.messageHash]?.takeIf { it == srv } ?: srv)
        }
        out.addAll(tail)
        return out
    }

    fun applyDeleted(
        messages: List<ChatMessageUi>,
        messageHash: String
    ): List<ChatMessageUi> {
        val clean = messageHash.trim()
        if (clean.isEmpty()) return messages
        // Matching clientTempId as well lets a delete sent with the temp id remove a row already
        // bound to its server hash.
        val updated = messages.filterNot {
            it.messageHash == clean || it.clientTempId == clean
        }
        return when {
            updated.size != messages.size -> updated
            else -> messages
        }
    }

    fun applyBurned(
        messages: List<ChatMessageUi>,
        messageHash: String
    ): List<ChatMessageUi> {
        val clean = messageHash.trim()
        if (clean.isEmpty()) return messages
        var changed = false
        val updated = messages.map { msg ->
            if (msg.messageHash != clean) return@map msg
            changed = true
            // The row is kept in place but emptied and flagged, unlike applyDeleted, which removes
            // it.
            msg.copy(
                text = "",
                content = ChatMessageContent(),
                isBurned = true,
            )
        }
        return when {
            changed -> updated
            else -> messages
        }
    }

    /**
     * Replaces the body of the message with [messageHash] in place.
     */
    fun applyEdited(
        messages: List<ChatMessageUi>,
        messageHash: String,
        raw: String,
        photos: JSONArray?,
        replyMarkup: BotReplyMarkupUi? = null,
        markupUpdated: Boolean = false,
    ): List<ChatMessageUi> {
        val clean = messageHash.trim()
        if (clean.isEmpty()) return messages
        var changed = false
        val updated = messages.map { msg ->
            if (msg.messageHash != clean) return@map msg
            changed = true
            // The parse runs inside the map for each row with this hash.
            val content = ChatMessageParser.parse(raw, photos)
            // A body with blank text, such as photos only, falls back to the preview label.
            val body = content.text.ifBlank { ChatMessageParser.previewLabel(content, raw) }
            msg.copy(
                text = body,
                content = content,
                replyMarkup = if (markupUpdated) replyMarkup else msg.replyMarkup,
            )
        }
        return when {
            changed -> updated
            else -> messages
        }
    }

    /**
     * Counts only rows whose hash isServerMessageHash accepts.
     */
    fun serverMessageCount(messages: List<ChatMessageUi>): Int =
        messages.count { isServerMessageHash(it.messageHash) }

    /**
     * Each present, trimmed id is removed. When none is present the same map instance comes back.
     */
    fun clearUploadKeys(current: Map<String, Float>, vararg ids: String): Map<String, Float> {
        if (current.isEmpty()) return current
        var next = current
        for (raw in ids) {
            val key = raw.trim()
            if (key.isEmpty() || key !in next.keys) continue
            next = next - key
        }
        return next
    }

    /**
     * A known hash is ignored. A matching temp id rebinds the optimistic row in place. An outgoing
     * row without a temp id is held back while an optimistic outgoing row is pending. Anything
     * else is appended.
     */
    private fun mergeIncoming(
        current: List<ChatMessageUi>,
        msg: ChatMessageUi
    ): List<ChatMessageUi> {
        if (current.any { it.messageHash == msg.messageHash }) {
            return current
        }
        // Server allocates messageHash, client keeps its temp id as clientTempId.
        val clientTempId = msg.clientTempId?.trim().orEmpty()
        if (clientTempId.isNotEmpty()) {
            val localIdx = current.indexOfFirst { matchesTempId(it, clientTempId) }
            if (localIdx >= 0) {
                val next = current.toMutableList()
                // Text and content come from the pushed message as is, while the other fields fall
                // back to the local row when blank or null.
                next[localIdx] = bindAck(current[localIdx], clientTempId, msg.messageHash).copy(
                    text = msg.text,
                    content = msg.content,
                    createdAt = msg.createdAt.ifBlank { current[localIdx].createdAt },
                    dayYmd = msg.dayYmd.ifBlank { current[localIdx].dayYmd },
                    replyTo = msg.replyTo ?: current[localIdx].replyTo,
                    senderAvatarUrl = msg.senderAvatarUrl.ifBlank { current[localIdx].senderAvatarUrl },
                    replyMarkup = msg.replyMarkup ?: current[localIdx].replyMarkup,
                )
                return next
            }
        }
        if (msg.isOutgoing && clientTempId.isEmpty()) {
            val hasOptimisticOutgoing = current.any { it.isOutgoing && it.isClientOptimistic() }
            if (hasOptimisticOutgoing) {
                // Outgoing messages without a temp id are not appended while an optimistic outgoing row is pending.
                return current
            }
        }
        return current + msg
    }

    /**
     * An empty temp id never matches, and clientTempId is compared untrimmed, so it must already
     * equal the trimmed value.
     */
    private fun matchesTempId(msg: ChatMessageUi, tempId: String): Boolean =
        tempId.isNotEmpty() && (msg.messageHash == tempId || msg.clientTempId == tempId)

    private fun bindAck(
        msg: ChatMessageUi,
        tempId: String,
        serverHash: String
    ): ChatMessageUi {
        // An existing non-blank clientTempId is kept. Otherwise the id used for matching, which
        // may have been the row's old messageHash, becomes the clientTempId, so later lookups by
        // temp id still find the row.
        val keepTempId = msg.clientTempId?.takeIf { it.isNotBlank() } ?: tempId
        return msg.copy(
            messageHash = serverHash,
            clientTempId = keepTempId,
            isPending = false,
            uploadProgress = null,
        )
    }
}
