/*
 * Loads or creates this device's Nearby key pair and a derived device ID, and keeps them as JSON
 * in the app's files directory. getOrCreate holds a lock while it first tries to read the file.
 * Only if that read yields nothing usable does it generate a new pair and overwrite the file.
 * publicKeyFor returns a key only for the local device's own ID.
 */
package ru.bridelio.flowchat.data.nearby

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import ru.bridelio.flowchat.crypto.E2ePrimitives

/**
 * Стабильный device identity для Nearby, хранится в файле приложения.
 */
class NearbyIdentityStore(context: Context) {

    data class Identity(
        val deviceId: String,
        val publicKey: ByteArray,
        val privateKey: ByteArray,
    ) {
        /** Отпечаток публичного ключа: первые 8 байт SHA-256 в hex через двоеточие. */
        val fingerprint: String
            get() {
                val h = MessageDigest.getInstance("SHA-256").digest(publicKey)
                return h.take(8).joinToString(":") { "%02X".format(it) }
            }

        val publicKeyB64: String
            get() = E2ePrimitives.b64(publicKey)
    }

    /**
     * The nearby subdirectory is created by createLocked before the first write.
     */
    private val file = File(context.filesDir, "nearby/device_identity.json")
    /**
     * Load and create run under this one lock, so callers of the same instance never generate two
     * identities at once.
     */
    private val lock = Any()

    fun getOrCreate(): Identity {
        synchronized(lock) {
            val loaded = loadLocked()
            // A missing, empty, unparsable or wrong-sized file returns null from loadLocked, so
            // control falls through to creating a new identity.
            if (loaded != null) return loaded
            return createLocked()
        }
    }

    fun publicKeyFor(deviceId: String): ByteArray? {
        val local = getOrCreate()
        // The input is trimmed and compared ignoring case, so " fc-1a2b " matches "FC-1A2B". Every
        // other ID gets null.
        return if (deviceId.trim().equals(local.deviceId, ignoreCase = true)) local.publicKey else null
    }

    private fun loadLocked(): Identity? {
        if (!file.isFile || file.length() == 0L) return null
        return runCatching {
            val o = JSONObject(file.readText(Charsets.UTF_8))
            val pub = Base64.decode(o.getString("pub"), Base64.NO_WRAP)
            val priv = Base64.decode(o.getString("priv"), Base64.NO_WRAP)
            // Both keys must be exactly 32 bytes. Otherwise the result is null, which leads
            // getOrCreate to regenerate the identity.
            if (pub.size != 32 || priv.size != 32) return@runCatching null
            // A missing or blank deviceId is recomputed from the public key, the same way it is
            // derived on creation.
            val deviceId = o.optString("deviceId").ifBlank { deviceIdFromPublic(pub) }
            Identity(deviceId = deviceId, publicKey = pub, privateKey = priv)
        }.getOrNull()
    }

    private fun createLocked(): Identity {
        file.parentFile?.mkdirs()
        val kp = E2ePrimitives.generateIdentity()
        val deviceId = deviceIdFromPublic(kp.publicKey)
        val o = JSONObject()
            .put("deviceId", deviceId)
            .put("pub", Base64.encodeToString(kp.publicKey, Base64.NO_WRAP))
            .put("priv", Base64.encodeToString(kp.privateKey, Base64.NO_WRAP))
            .put("createdAt", System.currentTimeMillis())
        file.writeText(o.toString(), Charsets.UTF_8)
        return Identity(deviceId = deviceId, publicKey = kp.publicKey, privateKey = kp.privateKey)
    }

    companion object {
        fun deviceIdFromPublic(publicKey: ByteArray): String {
            val h = MessageDigest.getInstance("SHA-256").digest(publicKey)
            // The ID is "FC-" plus the first two SHA-256 bytes in uppercase hex, so digest bytes
            // 0x1A, 0x2B give "FC-1A2B". That allows only 65,536 distinct IDs.
            return "FC-" + h.take(2).joinToString(separator = "") { "%02X".format(it) }
        }
    }
}
