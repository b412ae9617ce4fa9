/*
 * Exchanges profile descriptions and avatars with nearby devices through the BLE engine. A peer's
 * meta JSON is cached, and it is compared with what is already known. Missing parts are requested
 * with control packet 20. The owner answers by splitting the description or avatar into Base64
 * chunks sent as packet 21. Incoming chunks are buffered per sender and file id until every index
 * arrives, then joined, checked against the SHA-256 hash and written to the profile cache.
 * setLocalProfile sets the local fields and pushes the version, avatar hash and visibility to the
 * engine.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import android.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class NearbyProfileExchange(
    context: Context,
    private val engine: NearbyBleEngine,
) {
    private val appContext = context.applicationContext
    private val cache = NearbyProfileCache.get(appContext)
    /**
     * Keyed by "deviceId/fileId"; each entry maps a chunk index to its decoded bytes until the
     * transfer completes or is replaced.
     */
    private val chunkBuffers = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()
    /**
     * Holds (total, hash, version) under the same key as chunkBuffers, so a chunk announcing
     * different values resets the partial buffer.
     */
    private val chunkMeta = ConcurrentHashMap<String, Triple<Int, String, Int>>()

    @Volatile var localDescription: String = ""
    @Volatile var localAvatarBytes: ByteArray? = null
    @Volatile var localProfileVersion: Int = 1
    @Volatile var localAvatarVersion: Int = 1
    @Volatile var localVisibility: String = NearbyProfileVisibility.VISIBLE

    /**
     * When hidden, the engine receives an empty avatar hash instead of the real one, so the avatar
     * is not advertised.
     */
    fun applyLocalVisibility(hidden: Boolean) {
        localVisibility = if (hidden) NearbyProfileVisibility.HIDDEN else NearbyProfileVisibility.VISIBLE
        engine.setLocalProfileMeta(
            localProfileVersion,
            if (hidden) "" else avatarHash(),
            localVisibility,
        )
    }

    fun setLocalProfile(
        description: String,
        avatarBytes: ByteArray?,
        profileVersion: Int,
        avatarVersion: Int,
        hidden: Boolean,
    ) {
        // The description is trimmed and capped at 280 characters, and both versions are floored
        // at 1.
        localDescription = description.trim().take(280)
        localAvatarBytes = avatarBytes
        localProfileVersion = profileVersion.coerceAtLeast(1)
        localAvatarVersion = avatarVersion.coerceAtLeast(1)
        // Runs last so that the engine receives the versions and avatar just stored.
        applyLocalVisibility(hidden)
    }

    /**
     * Empty when there is no avatar or it exceeds MAX_AVATAR_BYTES, matching onProfileRequest,
     * which never sends such an avatar.
     */
    private fun avatarHash(): String =
        localAvatarBytes?.takeIf { it.size <= MAX_AVATAR_BYTES }?.let { NearbyProfileCache.sha256Hex(it) }.orEmpty()

    /**
     * Fields are truncated (uid 64, dn 32, un 24). A hidden profile sends av 0 and blank ah and
     * dh, so peers learn nothing about the avatar or description.
     */
    fun buildMetaJson(userId: String, displayName: String, username: String): ByteArray {
        val hidden = localVisibility == NearbyProfileVisibility.HIDDEN
        return JSONObject()
            .put("uid", userId.take(64))
            .put("dn", displayName.take(32))
            .put("un", username.take(24))
            .put("pv", localProfileVersion)
            .put("av", if (hidden) 0 else localAvatarVersion)
            .put("ah", if (hidden) "" else avatarHash())
            .put("vis", if (hidden) "H" else "V")
            .put("dh", if (hidden) "" else NearbyProfileCache.sha256Hex(localDescription.toByteArray(Charsets.UTF_8)))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun onProfileMeta(fromDeviceId: String, payload: ByteArray) {
        // Unparseable payloads are dropped without any cache change.
        val json = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: return
        // A blank uid falls back to the sender's device id as the cache key.
        val userHash = json.optString("uid").ifBlank { fromDeviceId }
        val visibility = if (json.optString("vis").equals("H", ignoreCase = true)) {
            NearbyProfileVisibility.HIDDEN
        } else {
            NearbyProfileVisibility.VISIBLE
        }
        // Missing pv or av read as 0.
        val profileVersion = json.optInt("pv", 0)
        val avatarVersion = json.optInt("av", 0)
        val avatarHash = json.optString("ah")
        cache.put(
            CachedUserProfile(
                userId = userHash,
                displayName = json.optString("dn"),
                username = json.optString("un"),
                profileVisibility = visibility,
                profileVersion = profileVersion,
                avatarVersion = avatarVersion,
                avatarHash = avatarHash,
            ),
        )
        NearbyMeshLog.i("Profile", "Version changed uid=${userHash.take(8)} pv=$profileVersion vis=$visibility")
        // A hidden peer is cached with its name fields, but nothing more is requested.
        if (visibility == NearbyProfileVisibility.HIDDEN) return

        val existing = cache.get(userHash)
        // A description is requested when no entry exists, the cached version is lower (cached pv
        // 3, incoming 4), or the cached description is blank.
        val needDesc = existing?.let {
            it.profileVersion < profileVersion || it.description.isBlank()
        } ?: true
        // An avatar is requested only if the meta advertises a hash and the cache holds a
        // different hash or no stored avatar path.
        val needAvatar = avatarHash.isNotBlank() && (existing?.avatarHash != avatarHash || existing?.avatarPath.isNullOrBlank())
        if (needDesc || needAvatar) {
            NearbyMeshLog.i("Profile", "Avatar/profile requested uid=${userHash.take(8)}")
            requestProfile(fromDeviceId, userHash, needDesc, needAvatar)
        }
    }

    /**
     * Flags d and a are sent as 1 or 0 in a type-20 control packet addressed to the device that
     * sent the meta.
     */
    private fun requestProfile(toDeviceId: String, userHash: String, desc: Boolean, avatar: Boolean) {
        val payload = JSONObject()
            .put("uid", userHash)
            .put("d", if (desc) 1 else 0)
            .put("a", if (avatar) 1 else 0)
            .toString()
            .toByteArray(Charsets.UTF_8)
        engine.sendControlPacket(20.toByte(), payload, toDeviceId)
    }

    fun onProfileRequest(fromDeviceId: String, payload: ByteArray) {
        // A hidden local profile answers no request at all.
        if (localVisibility == NearbyProfileVisibility.HIDDEN) {
            NearbyMeshLog.i("Profile", "Hidden — refuse PROFILE_REQUEST")
            return
        }
        val json = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: return
        // An absent flag counts as 1, so a bare request asks for both parts.
        val wantDesc = json.optInt("d", 1) == 1
        val wantAvatar = json.optInt("a", 1) == 1
        // A blank description is never sent.
        if (wantDesc && localDescription.isNotBlank()) {
            sendChunks(fromDeviceId, "desc", localDescription.toByteArray(Charsets.UTF_8), localProfileVersion)
        }
        val avatar = localAvatarBytes
        if (wantAvatar && avatar != null && avatar.isNotEmpty() && avatar.size <= MAX_AVATAR_BYTES) {
            // Oversized avatars are not sent
            sendChunks(fromDeviceId, "avatar", avatar, localAvatarVersion)
        }
    }

    /**
     * The chunk count is the ceiling of size / 160: 500 bytes give 4 chunks of 160, 160, 160 and
     * 20, each carrying the whole-file hash and version.
     */
    private fun sendChunks(toDeviceId: String, type: String, bytes: ByteArray, version: Int) {
        val hash = NearbyProfileCache.sha256Hex(bytes)
        val chunkSize = CHUNK_SIZE
        val total = ((bytes.size + chunkSize - 1) / chunkSize).coerceAtLeast(1)
        // The file id is the kind plus the first 8 hex characters of the hash; onProfileChunk
        // rejects chunks whose id does not match this form.
        val fileId = "$type-${hash.take(8)}"
        for (i in 0 until total) {
            val from = i * chunkSize
            val to = minOf(bytes.size, from + chunkSize)
            val chunk = bytes.copyOfRange(from, to)
            val json = JSONObject()
                .put("fid", fileId)
                .put("k", type)
                .put("i", i)
                .put("n", total)
                .put("v", version)
                .put("h", hash)
                .put("b", Base64.encodeToString(chunk, Base64.NO_WRAP))
            engine.sendControlPacket(
                21.toByte(),
                json.toString().toByteArray(Charsets.UTF_8),
                toDeviceId,
            )
        }
    }

    fun onProfileChunk(fromDeviceId: String, payload: ByteArray, senderUserHash: String) {
        val json = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: return
        val fileId = json.optString("fid")
        val kind = json.optString("k")
        val index = json.optInt("i")
        val total = json.optInt("n")
        val version = json.optInt("v")
        val hash = json.optString("h")
        val b64 = json.optString("b")
        if (kind != "desc" && kind != "avatar") return
        if (fileId.isBlank() || fileId != "$kind-${hash.take(8)}") return
        // MAX_CHUNKS bounds total, and the index must lie in 0 until total.
        if (total <= 0 || total > MAX_CHUNKS || index !in 0 until total || b64.isBlank()) return
        val chunk = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: return
        // Each decoded chunk may be at most CHUNK_SIZE bytes.
        if (chunk.size > CHUNK_SIZE) return
        val bufferKey = "$fromDeviceId/$fileId"
        val kindPrefix = "$fromDeviceId/$kind-"
        // Drops any other in-progress transfer of the same kind from the same device, so only the
        // newest description and newest avatar per sender are buffered.
        chunkBuffers.keys.filter { it.startsWith(kindPrefix) && it != bufferKey }.forEach {
            chunkBuffers.remove(it)
            chunkMeta.remove(it)
        }
        val previousMeta = chunkMeta[bufferKey]
        // A changed total, hash or version discards chunks gathered under the old values.
        if (previousMeta != null && previousMeta != Triple(total, hash, version)) {
            chunkBuffers.remove(bufferKey)
        }
        val parts = chunkBuffers.getOrPut(bufferKey) { mutableMapOf() }
        // A repeated index overwrites the earlier copy, so duplicates do not inflate the count.
        parts[index] = chunk
        chunkMeta[bufferKey] = Triple(total, hash, version)
        // Completion is judged by the number of distinct indices held.
        if (parts.size < total) return
        val fullSize = parts.values.sumOf { it.size }
        // The size cap also applies to descriptions, bounding memory before the parts are joined.
        if (fullSize > MAX_AVATAR_BYTES) {
            chunkBuffers.remove(bufferKey)
            chunkMeta.remove(bufferKey)
            return
        }
        val full = ByteArray(fullSize)
        var pos = 0
        for (i in 0 until total) {
            val part = parts[i] ?: return
            part.copyInto(full, pos)
            pos += part.size
        }
        // Buffers are cleared before the hash check, so after a mismatch a retransmission starts
        // from an empty buffer.
        chunkBuffers.remove(bufferKey)
        chunkMeta.remove(bufferKey)
        if (NearbyProfileCache.sha256Hex(full) != hash) {
            NearbyMeshLog.w("Profile", "chunk checksum mismatch")
            return
        }
        // Chunks are attributed to the sender's user hash, or to the device id when that hash is
        // blank.
        val userHash = senderUserHash.ifBlank { fromDeviceId }
        when (kind) {
            "desc" -> {
                val desc = String(full, Charsets.UTF_8)
                val existing = cache.get(userHash) ?: CachedUserProfile(userHash)
                // The description is merged into any existing entry, and its profileVersion is set
                // to the version the chunk carried.
                cache.put(existing.copy(description = desc, profileVersion = version))
                NearbyMeshLog.i("Profile", "Description received uid=${userHash.take(8)}")
            }
            "avatar" -> {
                cache.storeAvatarBytes(userHash, full, version, hash)
                NearbyMeshLog.i("Profile", "Avatar received uid=${userHash.take(8)} bytes=${full.size}")
            }
        }
    }

    companion object {
        const val MAX_AVATAR_BYTES = 24576
        private const val CHUNK_SIZE = 160
        /**
         * Ceiling of 24576 / 160, which is 154 chunks.
         */
        private const val MAX_CHUNKS = (MAX_AVATAR_BYTES + CHUNK_SIZE - 1) / CHUNK_SIZE
    }
}
