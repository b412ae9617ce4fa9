/*
 * Caches profiles of nearby users both in a memory map and as JSON files, with avatar bytes in
 * separate files, all in one private directory and keyed by the trimmed, lowercased user id. Reads
 * check memory first, then load the JSON file and remember the result. Writes go through put,
 * which compares versions with the current entry, fills blank fields from it and rewrites the
 * file. storeAvatarBytes saves the image first and then records its path through put. One shared
 * instance is obtained through the companion get.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class NearbyProfileCache private constructor(context: Context) {

    /**
     * The directory is created when the instance is built, so later file writes can assume it
     * exists.
     */
    private val dir: File = File(context.applicationContext.filesDir, "nearby_profiles").apply { mkdirs() }
    /**
     * Memory mirror of the JSON files, filled lazily by get and directly by put.
     */
    private val meta = ConcurrentHashMap<String, CachedUserProfile>()

    /**
     * Returns null when the name would resolve outside dir, such as a key containing a slash or
     * "../", or when building the canonical path throws.
     */
    private fun fileFor(key: String, extension: String): File? = runCatching {
        val file = File(dir, "$key.$extension")
        if (file.canonicalFile.parentFile == dir.canonicalFile) file else null
    }.getOrNull()

    fun get(userId: String): CachedUserProfile? {
        // Lowercasing makes "Alice " and "alice" the same entry.
        val key = userId.trim().lowercase()
        if (key.isEmpty()) return null
        // Once loaded, an entry is served from memory, so later changes made to the file outside
        // this class are not seen.
        meta[key]?.let { return it }
        val file = fileFor(key, "json") ?: return null
        if (!file.exists()) return null
        // Unreadable or malformed JSON gives null instead of an exception, and missing fields fall
        // back to empty strings or zero.
        return runCatching {
            val json = JSONObject(file.readText())
            CachedUserProfile(
                userId = json.optString("userId"),
                displayName = json.optString("displayName"),
                username = json.optString("username"),
                description = json.optString("description"),
                avatarPath = json.optString("avatarPath"),
                profileVersion = json.optInt("profileVersion"),
                avatarVersion = json.optInt("avatarVersion"),
                avatarHash = json.optString("avatarHash"),
                profileVisibility = json.optString("profileVisibility").ifBlank { "VISIBLE" },
                updatedAtMs = json.optLong("updatedAtMs"),
            ).also { meta[key] = it }
        }.getOrNull()
    }

    fun put(profile: CachedUserProfile): Boolean {
        val key = profile.userId.trim().lowercase()
        if (key.isEmpty()) return false
        val target = fileFor(key, "json") ?: return false
        // Going through get loads the disk copy, so version checks still hold after a restart.
        val existing = get(profile.userId)
        if (existing != null) {
            // An older profileVersion is refused. An equal version is written only if it brings a
            // higher avatarVersion, a different description, or a new avatar path or hash at the
            // same avatarVersion.
            if (profile.profileVersion < existing.profileVersion) return false
            // Example: the cached entry has profile 3 and avatar 2. An incoming profile 3 with
            // avatar 2, the same description and a blank path is refused. The same profile with
            // avatar 3 is written.
            if (profile.profileVersion == existing.profileVersion &&
                profile.avatarVersion <= existing.avatarVersion &&
                profile.description == existing.description &&
                (profile.avatarVersion < existing.avatarVersion ||
                    (profile.avatarPath.ifBlank { existing.avatarPath } == existing.avatarPath &&
                        profile.avatarHash.ifBlank { existing.avatarHash } == existing.avatarHash))
            ) {
                return false
            }
        }
        // Blank fields of the incoming profile keep the cached values
        val merged = if (existing == null) profile else profile.copy(
            displayName = profile.displayName.ifBlank { existing.displayName },
            username = profile.username.ifBlank { existing.username },
            description = profile.description.ifBlank { existing.description },
            avatarPath = profile.avatarPath.ifBlank { existing.avatarPath },
            avatarHash = profile.avatarHash.ifBlank { existing.avatarHash },
        )
        meta[key] = merged
        val json = JSONObject()
            .put("userId", merged.userId)
            .put("displayName", merged.displayName)
            .put("username", merged.username)
            .put("description", merged.description)
            .put("avatarPath", merged.avatarPath)
            .put("profileVersion", merged.profileVersion)
            .put("avatarVersion", merged.avatarVersion)
            .put("avatarHash", merged.avatarHash)
            .put("profileVisibility", merged.profileVisibility)
            .put("updatedAtMs", merged.updatedAtMs)
        // The whole file is overwritten with the merged record.
        target.writeText(json.toString())
        return true
    }

    /**
     * Returns the absolute avatar path, or null for a blank id, empty bytes or a key rejected by
     * fileFor.
     */
    fun storeAvatarBytes(userId: String, bytes: ByteArray, avatarVersion: Int, hash: String): String? {
        val key = userId.trim().lowercase()
        if (key.isEmpty() || bytes.isEmpty()) return null
        val file = fileFor(key, "avatar") ?: return null
        file.writeBytes(bytes)
        // A user with no cached profile starts from a CachedUserProfile built with only userId.
        val existing = get(userId) ?: CachedUserProfile(userId = userId)
        // The result of put is ignored, so the path is returned even when put declines the update.
        put(existing.copy(
            avatarPath = file.absolutePath,
            avatarVersion = avatarVersion,
            avatarHash = hash,
            updatedAtMs = System.currentTimeMillis(),
        ))
        return file.absolutePath
    }

    fun remove(userId: String) {
        val key = userId.trim().lowercase()
        if (key.isEmpty()) return
        meta.remove(key)
        // Each delete is wrapped so that a missing file or a failure does not stop the other
        // cleanup.
        runCatching { fileFor(key, "json")?.delete() }
        runCatching { fileFor(key, "avatar")?.delete() }
    }

    companion object {
        @Volatile
        private var instance: NearbyProfileCache? = null

        fun get(context: Context): NearbyProfileCache =
            instance ?: synchronized(this) {
                instance ?: NearbyProfileCache(context.applicationContext).also { instance = it }
            }

        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte becomes two lowercase hex digits, such as 0x0a to "0a". Keeping 16
            // characters keeps the first 8 bytes of the digest.
            return digest.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
