/*
 * Records microphone audio to an AAC .m4a file in the cache and returns it with its duration.
 * start and stop share the recorder, the file and the start time, and a non-null recorder means a
 * recording is in progress. stop clears all three before deciding whether to keep the file.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class ChatVoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt: Long = 0L
    private var mime: String = "audio/mp4"

    val isRecording: Boolean
        get() = recorder != null

    @Throws(IOException::class)
    fun start(): File {
        // Starting again discards any recording still in progress.
        stop(discard = true)
        val dir = File(context.cacheDir, "voice_record").apply { mkdirs() }
        val ext = "m4a"
        mime = "audio/mp4"
        val file = File(dir, "voice_${System.currentTimeMillis()}.$ext")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // With the noise-suppression preference on, the voice-communication source is used instead
        // of the plain microphone.
        val audioSource = if (AudioProcessingPrefs.noiseSuppressionEnabled) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
        } else {
            MediaRecorder.AudioSource.MIC
        }
        try {
            // MediaRecorder needs this order: source, format, encoder and file, then prepare
            // before start.
            mr.apply {
                setAudioSource(audioSource)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // On failure the recorder is released and the error rethrown, and the state stays
            // idle.
            runCatching { mr.release() }
            throw e
        }
        recorder = mr
        outputFile = file
        startedAt = System.currentTimeMillis()
        return file
    }

    fun stop(discard: Boolean = false): VoiceRecordResult? {
        val mr = recorder ?: return null
        val file = outputFile
        val durationStart = startedAt
        val resultMime = mime
        // Each teardown call is guarded because stop throws if too little audio was captured; the
        // empty-file check below then drops such a recording.
        runCatching { mr.stop() }
        runCatching { mr.reset() }
        runCatching { mr.release() }
        recorder = null
        outputFile = null
        startedAt = 0L
        if (file == null || !file.exists() || file.length() == 0L) {
            file?.delete()
            return null
        }
        if (discard) {
            file.delete()
            return null
        }
        // Duration is wall-clock time: starting at 1000 ms and stopping at 4500 ms gives 3500, and
        // negative values clamp to 0.
        val durationMs = (System.currentTimeMillis() - durationStart).toInt().coerceAtLeast(0)
        return VoiceRecordResult(file = file, mime = resultMime, durationMs = durationMs)
    }
}
