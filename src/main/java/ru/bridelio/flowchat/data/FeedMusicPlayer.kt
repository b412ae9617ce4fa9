/*
 * Keeps one app-wide audio player for feed tracks and decrypted chat media, built lazily on
 * ExoPlayer with an on-disk cache for remote streams and a plain data source for local files.
 * Callers drive it through toggle, play, playPrevious, seek and speed methods, and each path ends
 * in syncProgress. syncProgress copies the player's playing flag, position and duration into the
 * state flow, refreshes the notification and republishes the active playbackId. init must run
 * first, because ensurePlayer builds nothing without a stored context and HTTP client. A bounded
 * back stack of earlier tracks feeds playPrevious, and a switchingTrack flag in the state drops
 * play requests until the new item is ready, has ended or has failed.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import kotlin.collections.ArrayDeque
import kotlin.io.walkBottomUp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * Уведомление обновляется через FeedMusicNotification.
 */
object FeedMusicPlayer {
    private const val AUDIO_CACHE_BYTES = 80L * 1024L * 1024L
    /**
     * At most this many earlier tracks are kept; with 30 entries, a 31st push makes play drop the
     * oldest, leaving 30.
     */
    private const val BACK_STACK_LIMIT = 30

    /**
     * Holds the track, playing flag, position, duration, speed, fullscreen and switching flags;
     * release and dismiss replace it wholesale.
     */
    private val _state = MutableStateFlow(FeedMusicPlayerState())
    val state: StateFlow<FeedMusicPlayerState> = _state.asStateFlow()
    /** playbackId текущего трека; пустая строка, если трека нет. */
    private val _identity = MutableStateFlow("")
    val identity: StateFlow<String> = _identity.asStateFlow()
    /** Колбэк завершения трека. */
    @Volatile
    internal var onPlaybackEnded: ((FeedMusicTrack) -> Unit)? = null

    /**
     * Passing null removes the listener; the ENDED callback invokes it inside runCatching, so an
     * exception it throws is swallowed.
     */
    fun setOnPlaybackEndedListener(listener: ((FeedMusicTrack) -> Unit)?) {
        onPlaybackEnded = listener
    }

    /**
     * Earlier tracks with the newest last: play pushes, playPrevious pops and dismiss clears.
     */
    private val backStack = ArrayDeque<FeedMusicTrack>()

    /**
     * [playbackId] — трек считается активным для UI только при совпадении с [identity].
     */
    fun playbackUi(playbackId: String): Flow<FeedMusicPlaybackUi> {
        // Trimmed, and the check below needs it non-empty, so a blank id never matches, even while
        // identity holds the empty string for no track.
        val id = playbackId.trim()
        // Every inactive id maps to the same default value, so progress ticks for another track
        // produce equal values that distinctUntilChanged does not re-emit.
        return combine(identity, state) { active, s ->
            val isActive = id.isNotEmpty() && active == id
            if (!isActive) {
                FeedMusicPlaybackUi()
            } else {
                FeedMusicPlaybackUi(
                    isActiveForPlaybackId = true,
                    isPlaying = s.isPlaying,
                    positionMs = s.positionMs,
                    durationMs = s.durationMs,
                    playbackSpeed = s.playbackSpeed,
                    track = s.track,
                )
            }
        }.distinctUntilChanged()
    }

    /**
     * Called at the end of syncProgress, so identity follows the state's track after each sync; no
     * track yields the empty string.
     */
    private fun publishIdentity() {
        val id = _state.value.track?.playbackId.orEmpty()
        if (_identity.value != id) _identity.value = id
    }

    private var appContext: Context? = null
    private var player: ExoPlayer? = null
    private var cache: SimpleCache? = null
    private var httpMediaSourceFactory: DefaultMediaSourceFactory? = null
    private var localMediaSourceFactory: DefaultMediaSourceFactory? = null
    private var pendingHttpClient: OkHttpClient? = null

    /**
     * Only stores the context and client; the player and cache are built on first use by
     * ensurePlayer.
     */
    fun init(context: Context, httpClient: OkHttpClient) {
        appContext = context.applicationContext
        pendingHttpClient = httpClient
    }

    private fun ensurePlayer() {
        if (player != null && cache != null) return
        // A player left on a cache that clearDiskCache released is dropped here, on the player's
        // own thread, and a fresh one is built on a fresh cache.
        player?.let {
            dismiss()
            it.release()
            player = null
        }
        // Without init, or after release, nothing is built and player stays null, so callers that
        // check player simply return.
        val ctx = appContext ?: return
        val httpClient = pendingHttpClient ?: return
        // The same directory that clearDiskCache deletes.
        val cacheDir = File(ctx.cacheDir, "feed_music_exo")
        cacheDir.mkdirs()
        val simpleCache = SimpleCache(
            cacheDir,
            LeastRecentlyUsedCacheEvictor(FlowChatLegacyProfile.audioCacheBytes),
            StandaloneDatabaseProvider(ctx),
        ).also { cache = it }

        val httpFactory = OkHttpDataSource.Factory(httpClient).setUserAgent("FlowChat-Android")
        httpMediaSourceFactory = DefaultMediaSourceFactory(
            CacheDataSource.Factory()
                .setCache(simpleCache)
                .setUpstreamDataSourceFactory(httpFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR),
        )
        // Local files skip the disk cache entirely.
        localMediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx))

        player = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(requireNotNull(httpMediaSourceFactory))
            .build()
            .apply {
                addListener(
                    object : Player.Listener {
                        // Player events all funnel into syncProgress, keeping state, notification
                        // and identity in step.
                        override fun onIsPlayingChanged(isPlaying: Boolean) = syncProgress()
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            syncProgress()
                            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                                // The switching guard is lifted only once the new item is ready or
                                // has ended (onPlayerError lifts it on a failure), so rapid taps
                                // cannot stack several prepare() calls.
                                _state.update { it.copy(switchingTrack = false) }
                            }
                            if (playbackState == Player.STATE_ENDED) {
                                // Reports the track still held in state; runCatching keeps a
                                // failing listener from breaking the player callback.
                                _state.value.track?.let { t ->
                                    runCatching { onPlaybackEnded?.invoke(t) }
                                }
                            }
                        }
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = syncProgress()
                        override fun onPlayerError(error: PlaybackException) {
                            _state.update { it.copy(switchingTrack = false) }
                        }
                    },
                )
            }
    }

    /**
     * The player is released before the cache it reads from; init data is cleared too, so init
     * must run again before playback.
     */
    fun release() {
        player?.release()
        player = null
        cache?.release()
        cache = null
        httpMediaSourceFactory = null
        localMediaSourceFactory = null
        pendingHttpClient = null
        appContext = null
        _state.value = FeedMusicPlayerState()
        _identity.value = ""
    }

    /**
     * Leaves the player in place; the next ensurePlayer sees cache == null, dismisses and releases
     * that player, then rebuilds both.
     */
    fun clearDiskCache(context: Context) {
        val ctx = context.applicationContext
        runCatching {
            // A failed release is ignored, so the directory is still deleted.
            cache?.release()
            cache = null
        }
        val dir = File(ctx.cacheDir, "feed_music_exo")
        if (dir.exists()) {
            // Bottom-up order deletes files before their directories, since File.delete fails on a
            // non-empty directory.
            dir.walkBottomUp().forEach { it.delete() }
        }
    }

    fun toggle(track: FeedMusicTrack) {
        ensurePlayer()
        val p = player ?: return
        // Tapping the current track flips between pause and play; any other track goes through
        // play, which records the current one.
        if (_state.value.track?.playbackId == track.playbackId) {
            if (p.isPlaying) p.pause() else p.play()
            syncProgress()
            return
        }
        play(track)
    }

    fun play(track: FeedMusicTrack) {
        // Checked before the push, so a dropped request leaves no stray back-stack entry.
        if (_state.value.switchingTrack) return
        val current = _state.value.track
        // Replaying the same playbackId restarts it without pushing it.
        if (current != null && current.playbackId != track.playbackId) {
            backStack.addLast(current)
            while (backStack.size > BACK_STACK_LIMIT) {
                backStack.removeFirst()
            }
        }
        playInternal(track)
    }

    fun playPrevious() {
        if (_state.value.switchingTrack) return
        // The current track is not pushed here, so repeated calls walk back through history with
        // no forward entries.
        val previous = backStack.removeLastOrNull() ?: return
        playInternal(previous)
    }

    private fun playInternal(track: FeedMusicTrack) {
        ensurePlayer()
        val p = player ?: return
        // While a track is still preparing (switchingTrack stays true until STATE_READY,
        // STATE_ENDED or a playback error), further play requests return here and are dropped.
        if (_state.value.switchingTrack) return
        // Reapplied on each switch so that a speed chosen while no player existed takes effect on
        // a freshly built one.
        applySpeed(p, _state.value.playbackSpeed)
        // hasPrevious is read after play pushed or playPrevious popped, so it matches the stack as
        // the new track sees it.
        _state.update {
            it.copy(
                track = track,
                showFullscreen = false,
                hasPrevious = backStack.isNotEmpty(),
                switchingTrack = true,
            )
        }
        // A blank path counts as absent, so the track streams from its url through the cached HTTP
        // source.
        val localPath = track.localFilePath?.takeIf { it.isNotBlank() }
        val item = if (localPath != null) {
            MediaItem.fromUri(Uri.fromFile(File(localPath)))
        } else {
            MediaItem.fromUri(Uri.parse(track.url))
        }
        val mediaSource = if (localPath != null) {
            // ensurePlayer sets both factories together with the player, so a non-null player
            // implies they exist.
            requireNotNull(localMediaSourceFactory).createMediaSource(item)
        } else {
            requireNotNull(httpMediaSourceFactory).createMediaSource(item)
        }
        p.setMediaSource(mediaSource)
        p.prepare()
        p.play()
        syncProgress()
    }

    /** Воспроизведение расшифрованного медиа из чата. */
    fun playChatDecrypted(
        playbackId: String,
        title: String,
        localFilePath: String,
        kind: PlaybackMediaKind,
        durationMs: Int = 0,
    ) {
        // Goes through play, so chat media joins the back stack and obeys the switching guard;
        // durationMs becomes the hint syncProgress shows until the player reports a real duration.
        play(
            FeedMusicTrack(
                url = "file://$localFilePath",
                title = title,
                playbackId = playbackId,
                kind = kind,
                localFilePath = localFilePath,
                durationHintMs = durationMs.toLong(),
            ),
        )
    }

    fun pause() {
        player?.pause()
        syncProgress()
    }

    fun dismiss() {
        player?.stop()
        player?.clearMediaItems()
        backStack.clear()
        // The chosen speed survives dismiss, while the track, history and progress are cleared.
        _state.value = FeedMusicPlayerState(
            playbackSpeed = _state.value.playbackSpeed,
        )
        // The notification is touched only once init has stored a context.
        if (appContext != null) {
            FeedMusicNotification.dismiss()
        }
    }

    fun seekTo(fraction: Float) {
        val p = player ?: return
        val duration = p.duration
        // An unknown duration (a negative unset value) or zero gives nothing to scale, so the seek
        // is skipped.
        if (duration <= 0L) return
        // For example, 200000 ms × 0.25 seeks to 50000 ms; fractions outside 0..1 are clamped
        // first.
        p.seekTo((duration * fraction.coerceIn(0f, 1f)).toLong())
        syncProgress()
    }

    fun seekToMs(positionMs: Long) {
        val p = player ?: return
        p.seekTo(positionMs.coerceAtLeast(0L))
        syncProgress()
    }

    fun setPlaybackSpeed(speed: Float) {
        // For example, 3f becomes 2f and 0.25f becomes 0.5f.
        val next = speed.coerceIn(0.5f, 2f)
        _state.update { it.copy(playbackSpeed = next) }
        player?.let { applySpeed(it, next) }
    }

    fun cyclePlaybackSpeed(): Float {
        // Cycles 1 → 1.5 → 2 → 1; any other speed, such as 0.5 set through setPlaybackSpeed,
        // resets to 1.
        val next = when (_state.value.playbackSpeed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        setPlaybackSpeed(next)
        return next
    }

    fun setFullscreen(open: Boolean) {
        _state.update { it.copy(showFullscreen = open) }
    }

    fun syncProgress() {
        val p = player ?: return
        // A negative unset duration becomes 0, so the hint or the last known value is used
        // instead.
        val duration = p.duration.coerceAtLeast(0L)
        val hintMs = _state.value.track?.durationHintMs
            ?.takeIf { it > 0 }
            ?.toLong()
            ?: 0L
        _state.update {
            it.copy(
                isPlaying = p.isPlaying,
                positionMs = p.currentPosition.coerceAtLeast(0L),
                durationMs = when {
                    // The player's duration wins, then the track hint, then the previous value;
                    // for example, an unknown duration with a hint of 180000 gives 180000.
                    duration > 0L -> duration
                    hintMs > 0L -> hintMs
                    else -> it.durationMs
                },
            )
        }
        val ctx = appContext
        val track = _state.value.track
        if (ctx != null && track != null) {
            // Refreshed on every sync while a track is set, so it follows each pause, play and
            // seek.
            FeedMusicNotification.show(ctx, track, p.isPlaying)
        }
        publishIdentity()
    }

    fun isActivePlayback(playbackId: String): Boolean =
        _state.value.track?.playbackId == playbackId

    fun isActivePost(postHash: String): Boolean =
        _state.value.track?.postHash == postHash && postHash.isNotBlank()

    private fun applySpeed(exo: ExoPlayer, speed: Float) {
        // The single-argument PlaybackParameters constructor keeps the default pitch of 1.
        exo.playbackParameters = PlaybackParameters(speed)
    }
}
