/*
 * Runs one WebRTC peer connection for voice and video calls: a lazily built factory, local
 * microphone and camera tracks, routing of remote tracks to video sinks, and an SDP/ICE exchange
 * exposed as suspend calls. A call starts with prepareCaller or prepareCallee. Each tears down any
 * previous connection, installs the outgoing-signal callback, switches audio to communication mode
 * and builds a fresh peer with local audio, plus video when media is "video". The caller then runs
 * createOffer and applyRemoteAnswer, and the callee runs acceptRemoteOffer. Locally gathered
 * candidates leave through the callback as "ice" signals, and remote ones enter through
 * addIceCandidate, held back until a remote description is set. endCall drops the peer but keeps
 * the factory, release also restores normal audio mode, and disposeFactory frees everything.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.media.AudioManager

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Per-call fields are cleared together by releasePeerConnectionOnly, and createPeer resets the ICE
 * gating flags. The factory, audio module and EGL base outlive calls and are freed only by
 * disposeFactory.
 */
class ChatWebRtcEngine(context: Context) {
    /**
     * The application context is what the factory, audio module, camera enumerators and
     * AudioManager receive.
     */
    private val appContext = context.applicationContext

    private var factory: PeerConnectionFactory? = null
    private var audioModule: JavaAudioDeviceModule? = null
    private var peerConnection: PeerConnection? = null
    private var localStream: MediaStream? = null
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteAudioTrack: AudioTrack? = null
    private var localVideoSink: VideoSink? = null
    private var remoteVideoSink: VideoSink? = null
    private var eglBase: EglBase? = null
    /**
     * Becomes true only in a setRemoteDescription success callback and decides whether incoming
     * candidates are applied or buffered.
     */
    private var remoteDescriptionSet = false
    /**
     * Candidates received before any remote description, kept in arrival order until
     * drainPendingIce.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    /**
     * Ensures onMediaConnected fires at most once per peer, although both ICE state changes and
     * remote audio arrival report it.
     */
    private var mediaConnectedNotified = false
    /**
     * Invoked from peer connection observer callbacks, on whatever thread the library delivers
     * them.
     */
    var onMediaConnected: (() -> Unit)? = null
    var onRemoteVideoStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Set by prepareCaller/prepareCallee and cleared by endCall, so candidates gathered after
     * teardown are dropped instead of sent.
     */
    private var onSignal: ((WebRtcSignalOut) -> Unit)? = null

    // STUN (IP наружу) + TURN fallback (relay).
    private val iceServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer(),
        PeerConnection.IceServer.builder("turn:openrelay.metered.ca:80")
            .setUsername("openrelayproject").setPassword("openrelayproject").createIceServer(),
        PeerConnection.IceServer.builder("turn:openrelay.metered.ca:443")
            .setUsername("openrelayproject").setPassword("openrelayproject").createIceServer(),
        PeerConnection.IceServer.builder("turn:openrelay.metered.ca:443?transport=tcp")
            .setUsername("openrelayproject").setPassword("openrelayproject").createIceServer()
    )

    /**
     * Lets a caller pay the factory setup cost before a call; repeated calls return immediately.
     */
    @Synchronized
    fun warmUpFactory() = ensureFactory()

    @Synchronized
    fun eglBaseContext(): EglBase.Context? {
        ensureFactory()
        return eglBase?.eglBaseContext
    }

    @Synchronized
    private fun ensureFactory() {
        // The factory is assigned last, so if an earlier step throws, the next call retries the
        // whole setup.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        // The preference is read only when the factory is built, so a change takes effect only
        // after disposeFactory and a rebuild.
        val noiseOn = AudioProcessingPrefs.noiseSuppressionEnabled
        audioModule = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(noiseOn)
            .setUseHardwareNoiseSuppressor(noiseOn)
            .createAudioDeviceModule()
        // Created before the factory because the encoder and decoder factories need its context.
        eglBase = EglBase.create()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule!!)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /** Режим звонка; громкая связь по speakerOn. */
    fun prepareAudioModeForCall(speakerOn: Boolean = false) {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Failures are swallowed so call setup continues even if audio routing cannot be changed.
        try {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = speakerOn
        } catch (_: Throwable) {}
    }

    private fun notifyMediaConnectedOnce() {
        if (mediaConnectedNotified) return
        mediaConnectedNotified = true
        onMediaConnected?.invoke()
    }

    /**
     * Builds a new connection and stores it in peerConnection. The prepare methods call
     * releasePeerConnectionOnly first, so any previous connection has already been closed.
     */
    private fun createPeer(): PeerConnection {
        ensureFactory()
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        mediaConnectedNotified = false
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified Plan matches the track-based API used here: addTrack, onAddTrack and removal
            // through senders.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps producing candidates when the network changes, and each
            // one is sent through onIceCandidate. The pool pre-gathers candidates before
            // negotiation.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceCandidatePoolSize = 4
        }
        return (factory!!.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                // These events are not used; progress is tracked only through ICE state and track
                // callbacks.
                override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(channel: DataChannel?) {}
                override fun onRenegotiationNeeded() {}
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    // Only CONNECTED and COMPLETED are reported; disconnection and failure produce
                    // no callback here.
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> notifyMediaConnectedOnce()
                        else -> Unit
                    }
                }

                // The payload keys are exactly those addIceCandidate reads. A missing sdpMid is
                // sent as "", which the receiving side turns back into null through its isNotBlank
                // check.
                override fun onIceCandidate(candidate: IceCandidate?) {
                    if (candidate == null) return
                    val payload = JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid ?: "")
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    onSignal?.invoke(WebRtcSignalOut("ice", payload))
                }

                // Remote audio also counts as media connected. A remote video track is attached to
                // the current remote sink, if any; a sink set later is attached by
                // setRemoteVideoSink.
                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                    val track = receiver?.track() ?: return
                    when (track) {
                        is AudioTrack -> {
                            remoteAudioTrack = track
                            track.setEnabled(true)
                            track.setVolume(1.0)
                            notifyMediaConnectedOnce()
                        }
                        is VideoTrack -> {
                            remoteVideoTrack = track
                            track.setEnabled(true)
                            remoteVideoSink?.let { track.addSink(it) }
                            onRemoteVideoStateChanged?.invoke(true)
                        }
                    }
                }

                // Only removal of the remote video track is handled; the remote audio reference
                // stays until releasePeerConnectionOnly.
                override fun onRemoveTrack(receiver: RtpReceiver?) {
                    val track = receiver?.track() ?: return
                    if (track == remoteVideoTrack) {
                        // The cast holds because the track equals remoteVideoTrack.
                        remoteVideoSink?.let { runCatching { (track as VideoTrack).removeSink(it) } }
                        remoteVideoTrack = null
                        onRemoteVideoStateChanged?.invoke(false)
                    }
                }
            }
        ) ?: error("PeerConnection failed"))
            .also { peerConnection = it }
    }

    /**
     * The audio track and, later, the video track both use stream id "flowchat_local", so the
     * remote side sees them as one stream.
     */
    private fun attachLocalAudio(pc: PeerConnection) {
        ensureFactory()
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        audioSource = factory!!.createAudioSource(audioConstraints)
        audioTrack = factory!!.createAudioTrack("flowchat_audio", audioSource)
        audioTrack?.setEnabled(true)
        localStream = factory!!.createLocalMediaStream("flowchat_local")
        localStream!!.addTrack(audioTrack)
        pc.addTrack(audioTrack!!, listOf("flowchat_local"))
    }

    /**
     * Returns the first camera whose facing matches, otherwise the first camera of any facing, or
     * null if none exist. Example: with only back cameras and frontFacing true, the first back
     * camera is returned.
     */
    private fun pickCameraName(enumerator: Camera2Enumerator, frontFacing: Boolean): String? {
        for (name in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(name) == frontFacing) return name
        }
        return enumerator.deviceNames.firstOrNull()
    }

    /**
     * Camera2 is tried first. An exception, no device or a null capturer falls through to Camera1,
     * created without texture capture. Null means no camera at all.
     */
    private fun createVideoCapturer(): VideoCapturer? {
        runCatching {
            val enumerator = Camera2Enumerator(appContext)
            val name = pickCameraName(enumerator, true) ?: return@runCatching
            enumerator.createCapturer(name, null)?.let { return it }
        }
        val enumerator = Camera1Enumerator(false)
        // Prefers a front camera, then any camera.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: return null
        return enumerator.createCapturer(name, null)
    }

    /**
     * Returns true if video is already running and false if there is no peer, so it must follow
     * prepareCaller or prepareCallee. Fields are assigned only after the track is added, so
     * hasLocalVideo turns true only on full success. A track added to an already negotiated
     * connection reaches the remote side only after a new offer/answer exchange.
     */
    fun startLocalVideo(): Boolean {
        if (localVideoTrack != null) return true
        val pc = peerConnection ?: return false
        ensureFactory()
        val vf = factory ?: return false
        return runCatching {
            val capturer = createVideoCapturer() ?: return@runCatching false
            // Capture frames use the same EGL context as the codecs and renderers.
            val helper = SurfaceTextureHelper.create("flowchat_capture", eglBase?.eglBaseContext)
            val source = vf.createVideoSource(capturer.isScreencast)
            capturer.initialize(helper, appContext, source.capturerObserver)
            // Resolution and frame rate come from FlowChatLegacyProfile.
            capturer.startCapture(
                FlowChatLegacyProfile.videoCaptureWidth,
                FlowChatLegacyProfile.videoCaptureHeight,
                FlowChatLegacyProfile.videoCaptureFps
            )
            val track = vf.createVideoTrack("flowchat_video", source).apply { setEnabled(true) }
            localVideoSink?.let { track.addSink(it) }
            pc.addTrack(track, listOf("flowchat_local"))
            videoCapturer = capturer
            surfaceTextureHelper = helper
            videoSource = source
            localVideoTrack = track
            true
        }.getOrDefault(false)
    }

    /**
     * The sender is removed while peerConnection is still set. Capture is then stopped and the
     * capturer, track, source and helper are disposed. Each step is wrapped so one failure does
     * not skip the rest, and with no video running it only reassigns nulls.
     */
    fun stopLocalVideo() {
        val pc = peerConnection
        localVideoTrack?.let { track ->
            pc?.senders?.firstOrNull { it.track() == track }?.let { sender ->
                runCatching { pc.removeTrack(sender) }
            }
            localVideoSink?.let { runCatching { track.removeSink(it) } }
        }
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        videoCapturer = null
        runCatching { localVideoTrack?.dispose() }
        localVideoTrack = null
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { surfaceTextureHelper?.dispose() }
        surfaceTextureHelper = null
    }

    fun hasLocalVideo(): Boolean = localVideoTrack != null
    fun hasRemoteVideo(): Boolean = remoteVideoTrack != null

    /**
     * Detaches the old sink from the current track and remembers the new one, so a later
     * startLocalVideo attaches it. Passing null only detaches.
     */
    fun setLocalVideoSink(sink: VideoSink?) {
        localVideoSink?.let { runCatching { localVideoTrack?.removeSink(it) } }
        localVideoSink = sink
        sink?.let { localVideoTrack?.addSink(it) }
    }

    /**
     * Same pattern for remote video; onAddTrack attaches the stored sink when a remote video track
     * arrives.
     */
    fun setRemoteVideoSink(sink: VideoSink?) {
        remoteVideoSink?.let { runCatching { remoteVideoTrack?.removeSink(it) } }
        remoteVideoSink = sink
        sink?.let { remoteVideoTrack?.addSink(it) }
    }

    /**
     * Any media value other than exactly "video" gives an audio-only call. The startLocalVideo
     * result is ignored, so the call continues without video if the camera fails.
     */
    fun prepareCaller(media: String, speakerOn: Boolean = false, onSignalOut: (WebRtcSignalOut) -> Unit) {
        releasePeerConnectionOnly()
        onSignal = onSignalOut
        prepareAudioModeForCall(speakerOn)
        val pc = createPeer()
        attachLocalAudio(pc)
        if (media == "video") startLocalVideo()
    }

    /**
     * Same setup steps as prepareCaller; the roles differ only in the negotiation calls that
     * follow.
     */
    fun prepareCallee(media: String, speakerOn: Boolean = false, onSignalOut: (WebRtcSignalOut) -> Unit) {
        releasePeerConnectionOnly()
        onSignal = onSignalOut
        prepareAudioModeForCall(speakerOn)
        val pc = createPeer()
        attachLocalAudio(pc)
        if (media == "video") startLocalVideo()
    }

    /**
     * Returns null without a peer. It suspends until the offer is both created and applied as the
     * local description, and resumes with null if either step fails. The constraints request audio
     * and video reception even when no local camera track exists.
     */
    suspend fun createOffer(): SessionDescription? {
        val pc = peerConnection ?: return null
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        return suspendCancellableCoroutine { cont ->
            pc.createOffer(
                object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        if (desc == null) {
                            cont.resume(null)
                            return
                        }
                        pc.setLocalDescription(
                            object : SdpObserver {
                                override fun onCreateSuccess(description: SessionDescription?) = Unit
                                // Resumes only after the local description is applied, so the
                                // returned description is already in effect on the peer.
                                override fun onSetSuccess() = cont.resume(desc)
                                override fun onCreateFailure(error: String?) = cont.resume(null)
                                override fun onSetFailure(error: String?) = cont.resume(null)
                            },
                            desc
                        )
                    }

                    override fun onSetSuccess() = Unit
                    override fun onCreateFailure(error: String?) = cont.resume(null)
                    override fun onSetFailure(error: String?) = Unit
                },
                constraints
            )
        }
    }

    /**
     * Needs a remote offer applied first, as acceptRemoteOffer does; otherwise creation is
     * expected to fail and null is returned.
     */
    suspend fun createAnswer(): SessionDescription? {
        val pc = peerConnection ?: return null
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        return suspendCancellableCoroutine { cont ->
            pc.createAnswer(
                object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        if (desc == null) {
                            cont.resume(null)
                            return
                        }
                        pc.setLocalDescription(
                            object : SdpObserver {
                                override fun onCreateSuccess(description: SessionDescription?) = Unit
                                override fun onSetSuccess() = cont.resume(desc)
                                override fun onCreateFailure(error: String?) = cont.resume(null)
                                override fun onSetFailure(error: String?) = cont.resume(null)
                            },
                            desc
                        )
                    }

                    override fun onSetSuccess() = Unit
                    override fun onCreateFailure(error: String?) = cont.resume(null)
                    override fun onSetFailure(error: String?) = Unit
                },
                constraints
            )
        }
    }

    /**
     * The type string is parsed with fromCanonicalForm, e.g. "offer". A failure also resumes
     * normally but leaves remoteDescriptionSet false, so later candidates keep being buffered.
     */
    suspend fun handleRemoteOffer(sdp: String, type: String) {
        val pc = peerConnection ?: return
        val remote = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) = Unit
                    override fun onSetSuccess() {
                        // The flag is set before draining, so candidates arriving after this point
                        // go straight to the peer instead of the buffer.
                        remoteDescriptionSet = true
                        drainPendingIce(pc)
                        cont.resume(Unit)
                    }

                    override fun onCreateFailure(error: String?) = cont.resume(Unit)
                    override fun onSetFailure(error: String?) = cont.resume(Unit)
                },
                remote
            )
        }
    }

    /**
     * The caller's counterpart to handleRemoteOffer, with the same buffering behaviour.
     */
    suspend fun handleRemoteAnswer(sdp: String, type: String) {
        val pc = peerConnection ?: return
        val remote = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) = Unit
                    override fun onSetSuccess() {
                        remoteDescriptionSet = true
                        drainPendingIce(pc)
                        cont.resume(Unit)
                    }

                    override fun onCreateFailure(error: String?) = cont.resume(Unit)
                    override fun onSetFailure(error: String?) = cont.resume(Unit)
                },
                remote
            )
        }
    }

    /**
     * Applies the peer's offer, the first one or a renegotiation such as video turned on, and
     * returns our answer, already applied locally; null when either step fails.
     */
    suspend fun acceptRemoteOffer(sdp: String): SessionDescription? {
        handleRemoteOffer(sdp, "offer")
        return createAnswer()
    }

    suspend fun applyRemoteAnswer(sdp: String) = handleRemoteAnswer(sdp, "answer")

    suspend fun addRemoteIceCandidate(payload: JSONObject) = addIceCandidate(payload)

    /**
     * A missing sdpMLineIndex becomes 0 and a missing candidate becomes "". Example: a candidate
     * that arrives before the answer is stored, then applied when the answer's onSetSuccess calls
     * drainPendingIce.
     */
    suspend fun addIceCandidate(payload: JSONObject) {
        val pc = peerConnection ?: return
        val ice = IceCandidate(
            payload.optString("sdpMid").takeIf { it.isNotBlank() },
            payload.optInt("sdpMLineIndex"),
            payload.optString("candidate")
        )
        if (!remoteDescriptionSet) {
            pendingIceCandidates.add(ice)
            return
        }
        // Errors when applying a candidate are ignored, so one bad candidate does not end the
        // call.
        runCatching { pc.addIceCandidate(ice) }
    }

    private fun drainPendingIce(pc: PeerConnection) {
        // The list is copied and cleared before any candidate is applied, so it is empty
        // afterwards whatever the individual results.
        val snapshot = pendingIceCandidates.toList()
        pendingIceCandidates.clear()
        for (ice in snapshot) {
            runCatching { pc.addIceCandidate(ice) }
        }
    }

    /**
     * Clears all per-call state but keeps the factory and onSignal.
     * onRemoteVideoStateChanged(false) fires even when no remote video existed. stopLocalVideo
     * must run before peerConnection is cleared because it removes the video sender through it.
     */
    private fun releasePeerConnectionOnly() {
        runCatching { remoteAudioTrack?.setEnabled(false) }
        remoteAudioTrack = null
        runCatching { audioTrack?.setEnabled(false) }
        remoteVideoTrack?.let { track ->
            remoteVideoSink?.let { runCatching { track.removeSink(it) } }
        }
        remoteVideoTrack = null
        onRemoteVideoStateChanged?.invoke(false)
        stopLocalVideo()
        val pc = peerConnection
        // The field is cleared before close and dispose, so engine methods no longer find this
        // peer while it is shutting down.
        peerConnection = null
        pc?.let {
            runCatching { it.close() }
            runCatching { it.dispose() }
        }
        // The local stream and audio objects are disposed only after the peer that used them is
        // closed.
        runCatching { localStream?.dispose() }
        localStream = null
        runCatching { audioTrack?.dispose() }
        audioTrack = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        mediaConnectedNotified = false
    }

    /**
     * Mutes by disabling the local audio track; does nothing when no call is prepared.
     */
    fun setMicEnabled(enabled: Boolean) {
        audioTrack?.setEnabled(enabled)
    }

    fun endCall() {
        // The signal callback is cleared before teardown, so nothing is sent while the connection
        // closes.
        onSignal = null
        releasePeerConnectionOnly()
    }

    /**
     * Ends the call and then returns audio to normal mode with the speaker off.
     */
    fun release() {
        endCall()
        restoreAudioMode()
    }

    private fun restoreAudioMode() {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Failures are swallowed, as in prepareAudioModeForCall.
        try {
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
        } catch (_: Throwable) {}
    }

    /**
     * Ends any call and frees the factory, audio module and EGL base, in that order. A later
     * ensureFactory rebuilds them all and reruns initialization.
     */
    fun disposeFactory() {
        release()
        runCatching { factory?.dispose() }
        runCatching { audioModule?.release() }
        audioModule = null
        factory = null
        runCatching { eglBase?.release() }
        eglBase = null
    }
}
