/*
 * Plays call sounds from a process-wide singleton. An incoming call gets vibration and the looping
 * default ringtone, falling back to a repeating tone pattern, while an outgoing call gets
 * repeating ringback with speakerphone on. startRinging first clears any previous sound, then sets
 * the audio mode and ring volume and starts playback. Scheduled tone steps run on one main-thread
 * handler and check ringMode, so stopRingingOnly ends a pattern by clearing ringMode and that
 * handler's queue. playConnected replaces ringing with a short acknowledgement tone, and
 * stopAllAndRestoreAudio also returns the audio mode to normal with speakerphone off.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Рингтон по умолчанию телефона + вибрация на входящем, тональные сигналы в остальных случаях.
 */
object CallSoundManager {
    /**
     * When false, an incoming call gets no vibration, ringtone or pattern, only the audio mode and
     * volume changes; outgoing ringback is unaffected.
     */
    var ringtoneEnabled = true
    var callsNotifyEnabled = true

    private var ringtonePlayer: MediaPlayer? = null
    private var incomingVibrator: Vibrator? = null
    private var toneGen: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pattern runnable and the ringtone error listener act only while this still matches their
     * mode.
     */
    private var ringMode: CallRingMode? = null
    private var patternRunnable: Runnable? = null

    private var lastContext: Context? = null

    @Suppress("DEPRECATION")
    fun startRinging(context: Context, mode: CallRingMode) {
        // Clearing first means a second startRinging replaces the previous sound instead of
        // layering over it.
        stopAll()
        val appContext = context.applicationContext
        lastContext = appContext
        ringMode = mode

        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            audioManager.mode = AudioManager.MODE_RINGTONE
            if (!audioManager.isSpeakerphoneOn && mode == CallRingMode.Outgoing) {
                audioManager.isSpeakerphoneOn = true
            }
        } catch (_: Throwable) {
        }
        ensureAudibleRingVolume(audioManager)

        if (ringtoneEnabled && mode == CallRingMode.Incoming) {
            vibrateIncoming(appContext)
        }

        when (mode) {
            CallRingMode.Incoming -> {
                // Returns before any fallback, so an incoming call with the ringtone disabled
                // stays silent.
                if (!ringtoneEnabled) return
                val started = startActualRingtone(appContext)
                if (!started) startPatternRing(mode)
            }
            CallRingMode.Outgoing -> startPatternRing(mode)
        }
    }

    private fun startActualRingtone(context: Context): Boolean {
        return try {
            // Tries three ringtone URI sources in turn; if all yield null, false makes the caller
            // fall back to the tone pattern.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: runCatching {
                    RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                }.getOrNull()
                ?: runCatching { RingtoneManager.getValidRingtoneUri(context) }.getOrNull()
                ?: return false
            // Stored before preparation finishes so stopRingingOnly can release a player that is
            // still preparing, and a failed setup below releases it.
            val mediaPlayer = MediaPlayer().also { ringtonePlayer = it }
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.isLooping = true
            // Playback begins only after asynchronous preparation completes, so returning true
            // means setup was queued, not that sound is playing.
            mediaPlayer.setOnPreparedListener { it.start() }
            // The identity check ignores errors from a player that stopRingingOnly has already
            // detached; returning true marks the error as handled.
            mediaPlayer.setOnErrorListener { mp, _, _ ->
                if (ringtonePlayer === mp) {
                    ringtonePlayer = null
                    runCatching { mp.release() }
                    // Only an incoming call falls back to the tone pattern after a ringtone error.
                    if (ringMode == CallRingMode.Incoming) startPatternRing(CallRingMode.Incoming)
                }
                true
            }
            mediaPlayer.prepareAsync()
            true
        } catch (_: Throwable) {
            ringtonePlayer?.let { runCatching { it.release() } }
            ringtonePlayer = null
            false
        }
    }

    private fun ensureAudibleRingVolume(audioManager: AudioManager) {
        try {
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
            val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_RING)
            // Integer division sets the bar: with a maximum of 7 the bar is 2, so a volume of 1 is
            // raised to (4.9).toInt() = 4. A maximum of 0 never triggers the change.
            if (currentVol < maxVol / 3) {
                val targetVol = (maxVol * 0.7f).toInt().coerceAtLeast(1)
                audioManager.setStreamVolume(AudioManager.STREAM_RING, targetVol, 0)
            }
        } catch (_: Throwable) {
        }
    }

    private fun startPatternRing(mode: CallRingMode) {
        try {
            toneGen = ToneGenerator(AudioManager.STREAM_RING, 100)
        } catch (_: Throwable) {
        }
        // Returns without a pattern when no generator could be created.
        val gen = toneGen ?: return
        val runnable = object : Runnable {
            override fun run() {
                // Each tick checks that the generator and mode are still current, so a runnable
                // that was not removed from the queue does nothing.
                if (toneGen == null || ringMode != mode) return
                when (mode) {
                    // Plays two 520 ms bursts 680 ms apart and repeats every 3200 ms.
                    CallRingMode.Incoming -> {
                        gen.startTone(ToneGenerator.TONE_SUP_RINGTONE, 520)
                        handler.postDelayed({
                            if (toneGen != null && ringMode == mode) {
                                gen.startTone(ToneGenerator.TONE_SUP_RINGTONE, 520)
                            }
                        }, 680)
                        handler.postDelayed(this, 3_200)
                    }
                    CallRingMode.Outgoing -> {
                        // Plays one 1020 ms ringback tone every 4200 ms.
                        gen.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 1_020)
                        handler.postDelayed(this, 4_200)
                    }
                }
            }
        }
        patternRunnable = runnable
        // The first tick runs at once on the caller's thread; later ticks run on the main looper.
        runnable.run()
    }

    fun playConnected() {
        stopRingingOnly()
        try {
            val gen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
            gen.startTone(ToneGenerator.TONE_PROP_ACK, 280)
            // Posted on a separate handler, so stopRingingOnly clearing the shared handler's queue
            // does not cancel this release.
            Handler(Looper.getMainLooper()).postDelayed({ releaseToneGeneratorAsync(gen) }, 320)
        } catch (_: Throwable) {
        }
    }

    fun stopAll() {
        stopRingingOnly()
    }

    fun stopAllAndRestoreAudio(context: Context?) {
        stopRingingOnly()
        restoreAudioMode(context)
        lastContext = null
    }

    private fun stopRingingOnly() {
        // Drops every pending tone tick and second-burst callback posted on the shared handler.
        handler.removeCallbacksAndMessages(null)
        patternRunnable = null
        ringMode = null
        cancelIncomingVibration()
        val gen = toneGen
        toneGen = null
        if (gen != null) releaseToneGeneratorAsync(gen)
        val player = ringtonePlayer
        // Cleared before stop and release, so the error listener's identity check no longer
        // matches this player.
        ringtonePlayer = null
        if (player != null) {
            try {
                player.stop()
            } catch (_: Throwable) {
            }
            // Wrapped separately from stop, so release still runs if stop throws.
            try {
                player.release()
            } catch (_: Throwable) {
            }
        }
    }

    /** Останавливает тон и освобождает ToneGenerator в отдельном потоке. */
    private fun releaseToneGeneratorAsync(gen: ToneGenerator) {
        try {
            // The tone is stopped on the calling thread, while release runs on a new thread named
            // flowchat-tone-release.
            gen.stopTone()
        } catch (_: Throwable) {
        }
        Thread(
            {
                try {
                    gen.release()
                } catch (_: Throwable) {
                }
            },
            "flowchat-tone-release",
        ).start()
    }

    private fun cancelIncomingVibration() {
        try {
            incomingVibrator?.cancel()
        } catch (_: Throwable) {
        }
        incomingVibrator = null
    }

    @Suppress("DEPRECATION")
    private fun restoreAudioMode(context: Context?) {
        // With a null context, the audio mode and speakerphone are left unchanged.
        val appContext = context?.applicationContext ?: return
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        } catch (_: Throwable) {
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrateIncoming(context: Context) {
        try {
            val vibrator: Vibrator =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    manager.defaultVibrator
                } else {
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
            // Stored before vibrating so cancelIncomingVibration can stop it.
            incomingVibrator = vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The waveform has no initial delay, then 400 ms on and 400 ms off; repeat index 0
                // loops it until cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 400), 0))
            } else {
                vibrator.vibrate(longArrayOf(0, 400, 400), 0)
            }
        } catch (_: Throwable) {
        }
    }
}
