/*
 * Tests that a message sealed by one E2eChatService opens on the addressed device and fails when
 * altered or replayed, run under Robolectric with an in-memory provider registered under the
 * AndroidKeyStore name. setUp installs that provider before E2eRuntime.ensure builds Bob's
 * service. It then creates Alice as a separate service and files each side's verified, signed
 * announcement in the other's peer directory, so every test starts with two devices that know each
 * other. The keystore's Store and Generator engines share one synchronized map, so a key generated
 * under an alias can be fetched later by that alias.
 */
package ru.bridelio.flowchat.crypto

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.UUID
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * E2E rules that sending and reading 1:1 messages rest on: what one device seals opens on the
 * addressed device only, and neither an altered nor a replayed packet opens. "Bob" is this
 * process's [E2eRuntime]; the other devices are [E2eChatService]s of their own.
 */
@RunWith(RobolectricTestRunner::class)
// The plain Application hosts the runtime, without FlowChatApplication's start-up work.
@Config(application = Application::class)
class E2eMessagingTest {
    /**
     * Random suffixes give each test instance its own user hashes, because E2eRuntime is reached
     * statically and its directory may outlive a single test.
     */
    private val aliceHash = "alice-" + UUID.randomUUID()
    private val bobHash = "bob-" + UUID.randomUUID()
    private lateinit var bob: E2eChatService
    private lateinit var alice: E2eChatService

    @Before
    fun setUp() {
        // Runs before ensure so the in-memory provider is registered when the runtime starts.
        // install returns early once a provider of that name exists, so repeated setUp calls add
        // it once.
        FakeAndroidKeyStore.install()
        bob = E2eRuntime.ensure(RuntimeEnvironment.getApplication())
        alice = device()
        // Both directions are filed, so Alice sealing to bobHash and Bob replying to aliceHash
        // each have an announced device to address.
        introduce(alice, aliceHash, to = bob)
        introduce(bob, bobHash, to = alice)
    }

    @Test
    fun sealedMessageOpensOnTheAddressedDeviceOnlyInBothDirections() {
        val wire = alice.seal(bobHash, "привет, Боб")
        assertEquals("привет, Боб" to true, E2eRuntime.decodeIncoming(wire, aliceHash))

        // Under Require, decideOutgoing encrypts for a recipient with an announced device, and
        // "nobody", who has none in Bob's directory, gets Blocked rather than a plaintext send.
        E2eRuntime.setPolicy(E2ePolicy.Require)
        val reply = E2eRuntime.decideOutgoing(aliceHash, "привет, Алиса", bobHash) as SealDecision.Encrypted
        assertEquals("привет, Алиса", (alice.open(reply.wire, bobHash) as E2eChatService.OpenResult.Plain).text)
        assertEquals(SealDecision.Blocked, E2eRuntime.decideOutgoing("nobody", "text", bobHash))

        // Another device that knows Alice, even one claiming Bob's device id, cannot open it.
        val carol = device()
        // Reuses Bob's device id with fresh keys, so a matching id alone must not open the packet.
        val impostor = device(bob.identity.deviceId)
        listOf(carol, impostor).forEach {
            introduce(alice, aliceHash, to = it)
            assertEquals(E2eChatService.OpenResult.Undecryptable, it.open(wire, aliceHash))
        }
    }

    @Test
    fun alteredEnvelopeIsRejected() {
        val wire = alice.seal(bobHash, "сумма: 100")
        val env = MessageEnvelope.parse(wire)!!
        val part = env.parts.single()
        val flipped = part.ciphertext.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        // Each variant changes exactly one field (one ciphertext bit, the message id, the key
        // version), so each must fail on its own.
        val altered = listOf(
            env.copy(parts = listOf(part.copy(ciphertext = flipped))),
            env.copy(messageId = E2ePrimitives.newMessageId()),
            env.copy(parts = listOf(part.copy(keyVersion = part.keyVersion + 1))),
        )
        altered.forEach {
            // E2eRuntime holds Bob's keys, so the altered field is the only difference from the
            // genuine open below.
            assertEquals(E2eChatService.OpenResult.Undecryptable, E2eRuntime.open(it.toWire(), aliceHash))
        }
        // Failed attempts leave the genuine packet openable.
        assertTrue(E2eRuntime.open(wire, aliceHash) is E2eChatService.OpenResult.Plain)
    }

    @Test
    fun replayedEnvelopeIsRejected() {
        val wire = alice.seal(bobHash, "встреча в 10")
        assertTrue(E2eRuntime.open(wire, aliceHash) is E2eChatService.OpenResult.Plain)
        // The same bytes opened a second time are refused, so the runtime remembers which packets
        // it has already opened.
        assertEquals(E2eChatService.OpenResult.Undecryptable, E2eRuntime.open(wire, aliceHash))
    }

    /**
     * Fresh encryption and signing key pairs per call; the optional id lets a test copy another
     * device's id while keeping its own keys.
     */
    private fun device(deviceId: String = UUID.randomUUID().toString()): E2eChatService {
        val enc = E2ePrimitives.generateIdentity()
        val sign = E2ePrimitives.generateSigningKeys()
        return E2eChatService(
            DeviceIdentity(deviceId, enc.publicKey, enc.privateKey, "test", sign.publicKey, sign.privateKey)
        )
    }

    /** [from]'s signed announcement, verified and filed in [to]'s directory. */
    private fun introduce(from: E2eChatService, userHash: String, to: E2eChatService) {
        to.peers.upsert(DeviceAnnounce.verify(DeviceAnnounce.sign(from.identity, userHash))!!)
    }
}

/**
 * Robolectric has no AndroidKeyStore, which ChatLocalEncryption keeps its AES key in: this
 * in-memory provider of that name stands in for it (key storage and AES key generation only).
 */
internal object FakeAndroidKeyStore {
    /**
     * One map shared by every engine instance, since the provider creates engines by class name
     * and each lookup may build a new object.
     */
    private val keys = Collections.synchronizedMap(HashMap<String, Key>())

    fun install() {
        // Checked by name, so a second install keeps the first provider and the keys it holds.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "test AndroidKeyStore") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Stores the key object under the alias and replaces any earlier one; password and chain
         * are ignored.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // The alias comes from the KeyGenParameterSpec; any other parameter type makes this
            // cast throw ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Thirty-two random bytes make a 256-bit AES key, filed under the alias from init so
         * Store.engineGetKey returns the same object.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }
}
