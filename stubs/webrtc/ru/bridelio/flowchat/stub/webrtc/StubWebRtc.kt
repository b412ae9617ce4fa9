// Stand-in for the WebRTC media engine (org.webrtc from stream-webrtc-android), a device-level host
// whose native library can't load on the JVM; it is not rebuilt. robolectric.properties has
// Robolectric instrument org.webrtc, which makes its native methods return nothing, and registers
// these shadows for the start and the tests alike. They stand in for what ChatWebRtcEngine calls:
// the factory hands out peer connections, sources and tracks as plain objects; a peer connection
// writes its offer or answer as SDP with one m-line per local track, applies descriptions, gathers
// one host candidate once its local description is set, reports the tracks a remote description
// adds or drops, and turns ICE connected once both descriptions are set and a remote candidate
// came in. The one camera is a front camera that captures nothing. No audio or video flows.
package ru.bridelio.flowchat.stub.webrtc

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

private val handles = AtomicLong(1)

/** A fresh "native" handle: the library's Java objects only refuse a zero one. */
private fun handle() = handles.getAndIncrement()

private fun <T> native(type: Class<T>): T =
    type.getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(handle())

private fun kindOf(track: MediaStreamTrack?) = if (track is VideoTrack) "video" else "audio"

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation
    fun createPeerConnectionFactory(): PeerConnectionFactory = native(PeerConnectionFactory::class.java)
}

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    @Implementation
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        native(PeerConnection::class.java).also { Shadow.extract<ShadowPeerConnection>(it).observer = observer }

    @Implementation
    fun createAudioSource(constraints: MediaConstraints?) = AudioSource(handle())

    @Implementation
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(handle())

    @Implementation
    fun createLocalMediaStream(label: String) = MediaStream(handle())

    @Implementation
    fun createVideoSource(isScreencast: Boolean) = VideoSource(handle())

    @Implementation
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(handle())
}

@Implements(MediaStreamTrack::class)
class ShadowMediaStreamTrack {
    var enabled = true

    @Implementation
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    @Implementation
    fun enabled() = enabled
}

@Implements(PeerConnection::class)
class ShadowPeerConnection {
    var observer: PeerConnection.Observer? = null
    private val senders = mutableListOf<RtpSender>()
    private val remoteTracks = mutableMapOf<String, RtpReceiver>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    var iceState = PeerConnection.IceConnectionState.NEW
        private set

    /** The local tracks' kinds, in the order they were added. */
    val sending: List<String> get() = senders.map { kindOf(it.track()) }

    @Implementation
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(handle()).also {
            ReflectionHelpers.setField(it, "cachedTrack", track)
            senders += it
        }

    @Implementation
    fun getSenders(): List<RtpSender> = senders.toList()

    @Implementation
    fun removeTrack(sender: RtpSender): Boolean = senders.remove(sender)

    @Implementation
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    @Implementation
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints?) {
        if (remote?.type != SessionDescription.Type.OFFER) return observer.onCreateFailure("no remote offer")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    @Implementation
    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        val first = local == null
        local = description
        observer.onSetSuccess()
        if (first) this.observer?.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + handles.get() % 20000} typ host"))
        connectWhenReady()
    }

    @Implementation
    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        remote = description
        observer.onSetSuccess()
        val kinds = Regex("(?m)^m=(audio|video) ").findAll(description.description).map { it.groupValues[1] }.toSet()
        (remoteTracks.keys - kinds).forEach { kind -> this.observer?.onRemoveTrack(remoteTracks.remove(kind)) }
        (kinds - remoteTracks.keys).forEach { kind ->
            val receiver = RtpReceiver(handle())
            ReflectionHelpers.setField(receiver, "cachedTrack", if (kind == "video") VideoTrack(handle()) else AudioTrack(handle()))
            remoteTracks[kind] = receiver
            this.observer?.onAddTrack(receiver, emptyArray())
        }
        connectWhenReady()
    }

    @Implementation
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        remoteCandidates++
        connectWhenReady()
        return true
    }

    @Implementation
    fun close() {
        iceState = PeerConnection.IceConnectionState.CLOSED
    }

    private fun connectWhenReady() {
        if (iceState != PeerConnection.IceConnectionState.NEW || local == null || remote == null || remoteCandidates == 0) return
        iceState = PeerConnection.IceConnectionState.CONNECTED
        observer?.onIceConnectionChange(iceState)
    }

    private fun sdp() = buildString {
        append("v=0\r\no=- ${handle()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        senders.forEachIndexed { mid, sender -> append("m=${kindOf(sender.track())} 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$mid\r\na=sendrecv\r\n") }
    }
}

@Implements(RtpSender::class)
class ShadowRtpSender {
    /** The library's constructor asks native code for the sender's track and media type; there is none. */
    @Implementation
    fun __constructor__(nativeRtpSender: Long) = Unit
}

@Implements(Camera2Enumerator::class)
class ShadowCamera2Enumerator {
    @Implementation
    fun getDeviceNames() = arrayOf(FRONT)

    @Implementation
    fun isFrontFacing(name: String) = name == FRONT

    @Implementation
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = StubCamera()

    private companion object {
        const val FRONT = "stub-front"
    }
}

@Implements(SurfaceTextureHelper::class)
class ShadowSurfaceTextureHelper {
    companion object {
        /** No GL thread or texture: the stand-in camera draws into nothing. */
        @JvmStatic
        @Implementation
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = null
    }
}

/** The front camera: starting and stopping are reported to the video source; no frames come. */
class StubCamera : CameraVideoCapturer {
    private var observer: CapturerObserver? = null

    override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {
        this.observer = observer
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        observer?.onCapturerStarted(true)
    }

    override fun stopCapture() {
        observer?.onCapturerStopped()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = Unit

    override fun dispose() = Unit

    override fun isScreencast() = false

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        handler?.onCameraSwitchError("one camera")
    }

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, name: String?) = switchCamera(handler)
}
