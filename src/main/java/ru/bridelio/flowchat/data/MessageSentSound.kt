/*
 * Plays a short synthesized two-tone chirp after a message is sent. `bind` must run first to store
 * the application context, or `play` returns without sound. `play` skips the sound when it is
 * disabled, silenced, a call-prefixed message or the ringer is silent. It sets `playing` under
 * `playLock` and runs `playWhoop` on a new thread, so sounds never overlap. `playWhoop` mixes two
 * `writeBlip` tones into one PCM buffer and plays it through a static `AudioTrack`.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.sin

/** Короткий звук при отправке сообщения. */
object MessageSentSound {
    /**
     * Volatile so a context bound on one thread is seen by `play` running on another.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    var enabled: Boolean = true

    private val handler = Handler(Looper.getMainLooper())
    private val playLock = Any()
    /**
     * Guarded by `playLock`: it is set before the playback thread starts and cleared on the main
     * looper 160 ms after playback returns.
     */
    private var playing = false

    fun bind(context: Context) {
        appContext = context.applicationContext
    }

    fun play(message: String = "", silent: Boolean = false) {
        if (silent || !enabled) return
        val messageText = message.trim()
        // Text starting with either prefix after trimming produces no sound.
        if (messageText.startsWith("fccall:") || messageText.startsWith("fcgcall:")) return

        val context = appContext ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) return

        // Check and set happen together under the lock, so two rapid calls cannot both start a
        // playback thread.
        synchronized(playLock) {
            if (playing) return
            playing = true
        }
        Thread(
            {
                // `runCatching` ensures the reset below still runs when audio setup throws;
                // otherwise `playing` would stay true and every later call would return early.
                runCatching { playWhoop() }
                handler.postDelayed(
                    {
                        synchronized(playLock) { playing = false }
                    },
                    160L,
                )
            },
            "fc-send-sound",
        ).start()
    }

    private fun playWhoop() {
        val sampleRate = 22050
        val durationSeconds = 0.14
        // 22050 × 0.14 = 3087 samples, so the whole clip lasts 140 ms.
        val samples = (sampleRate * durationSeconds).toInt().coerceAtLeast(1)
        val buffer = ShortArray(samples)

        writeBlip(
            sampleRate = sampleRate,
            buffer = buffer,
            startHz = 540.0,
            durationSec = 0.065,
            volume = 0.18,
        )
        // Starts at sample 882 (0.04 s) and runs 1874 samples, overlapping the first blip's 1433
        // samples, so the overlap is summed in `buffer`.
        writeBlip(
            sampleRate = sampleRate,
            buffer = buffer,
            startHz = 820.0,
            durationSec = 0.085,
            offsetSec = 0.04,
            volume = 0.22,
        )

        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // `MODE_STATIC` needs the whole clip in the track's buffer, so the size is at least 3087 ×
        // 2 = 6174 bytes of 16-bit samples.
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(buffer.size * 2)

        val track = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(format)
            .setBufferSizeInBytes(minBuffer)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        try {
            track.write(buffer, 0, buffer.size)
            track.play()
            // Sleeps 140 + 40 = 180 ms so `stop` in the finally block does not cut the clip short.
            Thread.sleep((1000 * durationSeconds).toLong() + 40)
        } finally {
            runCatching {
                track.stop()
                track.release()
            }
        }
    }

    private fun writeBlip(
        sampleRate: Int,
        buffer: ShortArray,
        startHz: Double,
        durationSec: Double,
        offsetSec: Double = 0.0,
        volume: Double,
    ) {
        val offset = (offsetSec * sampleRate).toInt().coerceAtLeast(0)
        val count = (durationSec * sampleRate).toInt().coerceAtLeast(1)
        // 0.006 × 22050 rounds down to 132 samples of linear fade-in.
        val attack = (0.006 * sampleRate).toInt().coerceAtLeast(1)
        for (index in 0 until count) {
            val target = offset + index
            if (target >= buffer.size) break
            val t = index.toDouble() / sampleRate
            val progress = (t / durationSec).coerceIn(0.0, 1.0)
            // Частота плавно растёт в 1.4 раза за время звучания
            val frequency = Math.exp(Math.log(1.4) * progress) * startHz
            val envelope = when {
                index < attack -> volume * (index.toDouble() / attack)
                else -> {
                    // After the attack, gain falls from 1 to 0 over the remaining samples and is
                    // squared below for a faster decay.
                    val release = (1.0 - (index - attack).toDouble() / (count - attack).coerceAtLeast(1))
                        .coerceIn(0.0, 1.0)
                    release * release * volume
                }
            }
            val sample = (sin(frequency * 2.0 * PI * t) * envelope * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // The sum is clamped to the 16-bit range so overlapping blips clip instead of wrapping
            // around.
            val value = (buffer[target] + sample)
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            buffer[target] = value.toShort()
        }
    }
}
