package ru.bridelio.flowchat.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Профиль устройства: старый Android (7.x, Nougat) и слабые устройства с малым объёмом памяти
 * получают облегчённую графику, меньшие кэши, размеры декодирования и захвата видео.
 *
 * isNougat follows the OS version alone. The memory check runs in [init] (from
 * FlowChatApplication.onCreate); until then the device counts as not low on RAM, so only the OS
 * version decides. Every limit below is read at its use, so all of them follow [init].
 */
object FlowChatLegacyProfile {
    /** Android 7.0–7.1 (API 24–25), the oldest versions the app runs on. */
    val isNougat: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

    @Volatile
    private var lowRam: Boolean = false

    /** A low-RAM device or one whose app heap is at most 128 MB counts as low on memory. */
    fun init(context: Context) {
        val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return
        lowRam = am.isLowRamDevice || am.memoryClass <= LOW_MEMORY_CLASS_MB
    }

    /** Old Android or a low-memory device: smaller previews and decode sizes, no animations. */
    fun isLegacyRuntime(): Boolean = isNougat || lowRam

    /** Weak hardware: no shadows and no animated surfaces, whatever the Android version. */
    val liteGraphics: Boolean get() = lowRam

    /** Initial "reduced motion" setting until the saved preference is read. */
    val defaultReducedMotion: Boolean get() = isLegacyRuntime()

    // Coil image loading
    val coilFetchParallelism: Int get() = if (isLegacyRuntime()) 2 else 8
    val coilDecodeParallelism: Int get() = if (isLegacyRuntime()) 1 else 4
    val coilMemoryPercent: Double get() = if (isLegacyRuntime()) 0.15 else 0.25
    val coilDiskBytes: Long get() = if (isLegacyRuntime()) 64L * MB else 256L * MB
    /** 0 turns the crossfade off. */
    val coilCrossfadeMs: Int get() = if (isLegacyRuntime()) 0 else 180

    /** Longest side in px for wallpapers, media previews and the photo viewer on old devices. */
    val wallpaperDecodeSidePx: Int get() = if (isLegacyRuntime()) 720 else 1440

    /** Files kept in the DVE media cache before the oldest are deleted. */
    val dveMediaMaxFiles: Int get() = if (isLegacyRuntime()) 150 else 400

    /** Messages kept per chat in the local message cache. */
    val maxCachedMessages: Int get() = if (isLegacyRuntime()) 60 else 200

    /** WebSocket reconnect backoff step: attempt n waits n × step. */
    val wsReconnectStepMs: Long get() = if (isLegacyRuntime()) 3_000L else 2_000L

    /** Interval of the push-poll alarm chain. */
    val pushAlarmIntervalMs: Long get() = if (isLegacyRuntime()) 10L * 60_000L else 5L * 60_000L

    /** ExoPlayer disk cache for feed music. */
    val audioCacheBytes: Long get() = if (isLegacyRuntime()) 32L * MB else 128L * MB

    // Camera capture for video calls
    val videoCaptureWidth: Int get() = if (isLegacyRuntime()) 640 else 1280
    val videoCaptureHeight: Int get() = if (isLegacyRuntime()) 480 else 720
    val videoCaptureFps: Int get() = if (isLegacyRuntime()) 15 else 30

    private const val MB = 1024L * 1024L
    private const val LOW_MEMORY_CLASS_MB = 128
}
