/*
 * Runs one voice or video call at a time: incoming signals arrive as JSON through handleSignal,
 * user actions come through the public call controls, and both update a single CallUiState flow
 * that is null whenever no call exists. Invite, accept, reject, cancel and hangup move the phase
 * from ringing through Connecting to Active. Offer, answer and ice messages are passed into a
 * ChatWebRtcEngine that is created lazily and rebuilt before each connection. bind must run first;
 * until then most entry points return without effect. State changes happen in the main-thread
 * scope with SDP work moved to Dispatchers.Default, and teardown stops sounds, notification,
 * proximity, ticker and engine and clears the state.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.VideoSink
import ru.bridelio.flowchat.R

/** Единый слой звонков — сигналинг через WebSocket. */
object ChatCallManager {
    /**
     * Null means no call. Each non-null value describes the one current call, and every change
     * replaces the whole value with a copy.
     */
    private val _state = MutableStateFlow<CallUiState?>(null)
    val state: StateFlow<CallUiState?> = _state.asStateFlow()

    /**
     * The main dispatcher keeps state changes on one thread. SupervisorJob lets one launched
     * coroutine fail without cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var appContext: Context? = null
    private var wsClient: ChatWebSocketClient? = null
    private var myHash: String = ""
    private var webRtc: ChatWebRtcEngine? = null
    private var proximity: CallProximityHelper? = null
    /**
     * Guards startDurationTicker against a second loop. teardown clears it, so a running loop
     * stops after its next tick.
     */
    private var durationJobActive = false

    /**
     * Must be called before any call can start or be received. The proximity helper is created
     * only on the first bind. Every bind stops proximity and any call sounds, while the current
     * call state is left as it is.
     */
    fun bind(context: Context, client: ChatWebSocketClient, userHash: String) {
        appContext = context.applicationContext
        wsClient = client
        myHash = userHash
        if (proximity == null) {
            proximity = CallProximityHelper(context.applicationContext)
        }
        stopProximity()
        CallSoundManager.stopAllAndRestoreAudio(appContext)
    }

    /**
     * Builds the engine and its factory in the background while the phone rings, ignoring any
     * failure. resetAudioBeforeWebRtc later replaces this engine before media starts.
     */
    private fun prewarmWebRtc() {
        scope.launch {
            runCatching { ensureWebRtc().warmUpFactory() }
        }
    }

    /**
     * Returns the current engine or creates one, and throws when bind has not run. Callbacks are
     * reassigned on an existing engine too. Both callbacks post into the main scope, so
     * onCallConnected and onRemoteVideoChanged touch state on the main thread.
     */
    private fun ensureWebRtc(): ChatWebRtcEngine {
        val ctx = appContext ?: error("Call manager not bound")
        return webRtc?.also {
            it.onMediaConnected = {
                scope.launch {
                    onCallConnected()
                }
            }
            it.onRemoteVideoStateChanged = { has -> scope.launch { onRemoteVideoChanged(has) } }
        } ?: ChatWebRtcEngine(ctx).also {
            it.onMediaConnected = {
                scope.launch {
                    onCallConnected()
                }
            }
            it.onRemoteVideoStateChanged = { has -> scope.launch { onRemoteVideoChanged(has) } }
            // A rebuilt engine gets the call screen's renderers that are already attached.
            it.setLocalVideoSink(localVideoSink)
            it.setRemoteVideoSink(remoteVideoSink)
            webRtc = it
        }
    }

    /** Sends the engine's own signals (ICE candidates) to the peer of this call. */
    private fun forwardEngineSignal(st: CallUiState): (WebRtcSignalOut) -> Unit = { out ->
        wsClient?.sendWebRtcSignal(
            chatHash = st.chatHash,
            callId = st.callId,
            action = out.type,
            media = st.media,
            payload = out.payload,
            toUserHash = st.peerHash,
        )
    }

    /**
     * Null until an engine has been created.
     */
    fun eglBaseContext(): EglBase.Context? = webRtc?.eglBaseContext()

    /** The call screen's renderers, kept here so an engine rebuilt for the next call gets them. */
    @set:JvmName("assignLocalVideoSink")
    var localVideoSink: VideoSink? = null
        set(value) {
            // The JvmName on the setter keeps it from clashing on the JVM with the
            // setLocalVideoSink function below. The sink is stored even when no engine exists, so
            // ensureWebRtc can attach it later.
            field = value
            webRtc?.setLocalVideoSink(value)
        }

    /**
     * Follows the same pattern as the local sink: it is stored here and pushed to the live engine,
     * and renamed on the JVM to avoid a clash with setRemoteVideoSink.
     */
    @set:JvmName("assignRemoteVideoSink")
    var remoteVideoSink: VideoSink? = null
        set(value) {
            field = value
            webRtc?.setRemoteVideoSink(value)
        }

    /**
     * Plain function entry points. Both go through the property setters, so the sink also reaches
     * the current engine.
     */
    fun setLocalVideoSink(sink: VideoSink?) {
        localVideoSink = sink
    }

    fun setRemoteVideoSink(sink: VideoSink?) {
        remoteVideoSink = sink
    }

    /**
     * wasVideoCall is sticky: once the peer shows video it stays true for the rest of the call,
     * even if the peer turns the camera off.
     */
    private fun onRemoteVideoChanged(has: Boolean) {
        val st = _state.value ?: return
        _state.value = st.copy(
            hasRemoteVideo = has,
            wasVideoCall = st.wasVideoCall || has,
        )
    }

    /**
     * Dispatches one signaling message. Only invite may create a call; every other action is
     * dropped unless its call_id equals the active call's. Any media value other than "video" is
     * treated as "audio", missing fields read as empty strings, and nothing is handled before
     * bind.
     */
    fun handleSignal(data: JSONObject) {
        val action = data.optString("action")
        val callId = data.optString("call_id")
        val chatHash = data.optString("chat_hash")
        val fromUser = data.optString("from_user_hash")
        val media = if (data.optString("media") == "video") "video" else "audio"
        val payload = data.optJSONObject("payload")
        val ctx = appContext ?: return

        when (action) {
            "invite" -> {
                // Ignores the echo of an invite this user sent. An invite with a blank sender is
                // still accepted.
                if (fromUser.isNotBlank() && fromUser == myHash) return
                val current = _state.value
                if (current != null) {
                    // A different call is answered with a busy reject. A repeated invite for the
                    // same call_id is dropped silently, so the ringing call is kept.
                    if (current.callId != callId) {
                        wsClient?.sendWebRtcSignal(
                            chatHash = chatHash,
                            callId = callId,
                            action = "reject",
                            media = media,
                            payload = JSONObject().put("reason", "busy"),
                            toUserHash = fromUser.ifBlank { null },
                        )
                    }
                    return
                }
                // Peer details come from the cached chat list when possible; resolvePeerChat
                // supplies the fallbacks.
                val peer = resolvePeerChat(chatHash, fromUser)
                _state.value = CallUiState(
                    callId = callId,
                    chatHash = chatHash,
                    peerHash = fromUser,
                    peerName = peer.name,
                    peerAvatarUrl = peer.avatarUrl,
                    peerAvatarColor = peer.avatarColor,
                    peerAvatarLetters = peer.avatarLetters,
                    media = media,
                    role = "callee",
                    phase = CallPhase.Incoming,
                    statusText = ctx.getString(R.string.calls_incoming),
                    wasVideoCall = media == "video",
                )
                CallNotification.showIncoming(ctx, peer.name, media == "video", chatHash, callId)
                prewarmWebRtc()
                // The incoming notification is shown regardless; only the ringtone follows the
                // notify setting.
                if (CallSoundManager.callsNotifyEnabled) {
                    CallSoundManager.startRinging(ctx, CallRingMode.Incoming)
                }
            }
            "accept" -> {
                if (!matchesActiveCall(callId)) return
                handleRemoteAccept()
            }
            "reject", "invite_cancel" -> {
                if (!matchesActiveCall(callId)) return
                handleRemoteCancel(action)
            }
            "offer" -> {
                if (!matchesActiveCall(callId)) return
                // An offer without an sdp string is ignored. Offers come both from the caller's
                // initial connect and from mid-call video toggles.
                val sdp = payload?.optString("sdp").orEmpty()
                if (sdp.isNotEmpty()) {
                    scope.launch {
                        // The state is read when the coroutine runs, so an offer that arrives
                        // after teardown finds null and does nothing. A null answer from the
                        // engine also means no reply is sent.
                        val st = _state.value ?: return@launch
                        val engine = ensureWebRtc()
                        val answer = withContext(Dispatchers.Default) {
                            engine.acceptRemoteOffer(sdp)
                        } ?: return@launch
                        wsClient?.sendWebRtcSignal(
                            chatHash = st.chatHash,
                            callId = st.callId,
                            action = "answer",
                            media = st.media,
                            payload = JSONObject()
                                .put("type", answer.type.canonicalForm())
                                .put("sdp", answer.description),
                            toUserHash = st.peerHash,
                        )
                    }
                }
            }
            "answer" -> {
                if (!matchesActiveCall(callId)) return
                // Applies the peer's answer to the offer this side made; nothing is sent back.
                val sdp = payload?.optString("sdp").orEmpty()
                if (sdp.isNotEmpty()) {
                    scope.launch {
                        val engine = ensureWebRtc()
                        withContext(Dispatchers.Default) {
                            engine.applyRemoteAnswer(sdp)
                        }
                    }
                }
            }
            "ice" -> {
                if (!matchesActiveCall(callId)) return
                // The whole payload object is handed to the engine as the candidate. A missing
                // payload is ignored.
                payload?.let {
                    scope.launch {
                        ensureWebRtc().addRemoteIceCandidate(it)
                    }
                }
            }
            "hangup" -> {
                if (!matchesActiveCall(callId)) return
                teardown(TeardownReason.RemoteHangup)
            }
            "sync_dismiss" -> {
                // Tears the call down without telling the peer: SyncDismissedElsewhere is one of
                // the reasons for which teardown sends no invite_cancel.
                if (!matchesActiveCall(callId)) return
                CallSoundManager.stopAll()
                val c = appContext ?: return
                CallNotification.dismiss(c)
                teardown(TeardownReason.SyncDismissedElsewhere)
            }
        }
    }

    /**
     * A blank id never matches, even if the active state itself carries a blank id.
     */
    private fun matchesActiveCall(callId: String): Boolean {
        if (callId.isBlank()) return false
        return _state.value?.callId == callId
    }

    /** Исходящий звонок из чата. */
    fun startOutgoing(
        chatHash: String,
        peerHash: String,
        peerName: String,
        media: String = "audio",
        peerAvatarUrl: String = "",
        peerAvatarColor: String = "#7c3aed",
        peerAvatarLetters: String = "?",
    ) {
        // Does nothing when unbound, when the socket client is missing, or while any call exists,
        // so a second outgoing call cannot overlap the first.
        val ctx = appContext ?: return
        if (wsClient == null || _state.value != null) return
        val kind = if (media == "video") "video" else "audio"
        scope.launch {
            // Nothing starts when the microphone (and for video the camera) is refused.
            if (!CallPermissionBridge.ensureForCall(ctx, withVideo = kind == "video")) return@launch
            // The caller starts on the earpiece, so the reset uses speakerOn = false.
            resetAudioBeforeWebRtc(speakerOn = false)
            startOutgoingInternal(
                chatHash,
                peerHash,
                peerName,
                kind,
                peerAvatarUrl,
                peerAvatarColor,
                peerAvatarLetters,
            )
        }
    }

    private fun startOutgoingInternal(
        chatHash: String,
        peerHash: String,
        peerName: String,
        media: String,
        peerAvatarUrl: String,
        peerAvatarColor: String,
        peerAvatarLetters: String,
    ) {
        val ctx = appContext ?: return
        val ws = wsClient ?: return
        // Checked again because the permission prompt suspends, and an incoming invite may have
        // created a call in the meantime.
        if (_state.value != null) return
        // The id is a "c_" prefix plus a random UUID. Later signals must carry it for
        // matchesActiveCall to accept them.
        val callId = "c_${UUID.randomUUID()}"
        _state.value = CallUiState(
            callId = callId,
            chatHash = chatHash,
            peerHash = peerHash,
            peerName = peerName,
            peerAvatarUrl = peerAvatarUrl,
            peerAvatarColor = peerAvatarColor,
            peerAvatarLetters = peerAvatarLetters,
            media = media,
            role = "caller",
            phase = CallPhase.OutgoingRinging,
            statusText = ctx.getString(R.string.calls_calling),
            wasVideoCall = media == "video",
        )
        CallSoundManager.startRinging(ctx, CallRingMode.Outgoing)
        prewarmWebRtc()
        // The invite is sent after the state is set, so the ringing call already exists when any
        // reply is matched.
        scope.launch {
            ws.sendWebRtcSignal(
                chatHash = chatHash,
                callId = callId,
                action = "invite",
                media = media,
                toUserHash = peerHash,
            )
        }
    }

    /** Тап по уведомлению звонка — ждём состояния этого звонка (до ~4 с) и принимаем вызов. */
    suspend fun acceptCallFromNotification(callId: String): Boolean {
        // Polls 27 times at 150 ms, about 4 s, because the tap can come before the invite signal
        // has been handled. It returns true only when the call is found still Incoming. A matching
        // call in another phase, or no matching call, gives false.
        repeat(27) {
            val st = _state.value
            if (st != null && st.callId == callId) {
                if (st.phase == CallPhase.Incoming) acceptCall()
                return st.phase == CallPhase.Incoming
            }
            delay(150)
        }
        return false
    }

    /**
     * Answer-button entry point; it does nothing unless the current call is Incoming.
     */
    fun acceptCall() {
        val ctx = appContext ?: return
        val st = _state.value ?: return
        if (st.phase != CallPhase.Incoming) return
        scope.launch {
            // A refused permission leaves the call ringing; acceptCallInternal is never reached.
            if (!CallPermissionBridge.ensureForCall(ctx, st.isVideo)) return@launch
            // The engine is rebuilt after the permission check, so prepareCallee uses the fresh
            // engine.
            resetAudioBeforeWebRtc(st.speakerOn)
            acceptCallInternal()
        }
    }

    /**
     * The phase is re-checked because the state may have changed while permission was being asked.
     * Moving to Connecting right away makes a second pending accept return here instead of
     * preparing media twice.
     */
    private fun acceptCallInternal() {
        val ctx = appContext ?: return
        val st = _state.value ?: return
        if (st.phase != CallPhase.Incoming) return
        CallSoundManager.stopAll()
        CallNotification.dismiss(ctx)
        _state.value = st.copy(
            phase = CallPhase.Connecting,
            statusText = ctx.getString(R.string.calls_connecting),
            minimized = false,
        )
        scope.launch {
            // The callee's peer, microphone and (for video) camera are ready before the accept goes
            // out, so the caller's offer finds them.
            val engine = ensureWebRtc()
            withContext(Dispatchers.Default) {
                // st is the snapshot taken before Connecting, so media and speakerOn are the
                // values the call had when it was accepted.
                engine.prepareCallee(st.media, st.speakerOn, forwardEngineSignal(st))
            }
            wsClient?.sendWebRtcSignal(
                chatHash = st.chatHash,
                callId = st.callId,
                action = "accept",
                media = st.media,
                toUserHash = st.peerHash,
            )
            // The flag is raised only if the engine really started local video; otherwise it stays
            // as it was.
            if (engine.hasLocalVideo()) _state.value = _state.value?.copy(hasLocalVideo = true)
            applyCallAudioRoute()
        }
    }

    /**
     * Only a callee sends reject and logs "declined". For a caller this only tears down locally,
     * and teardown then sends invite_cancel if the call was still ringing.
     */
    fun rejectCall() {
        val st = _state.value ?: return
        if (st.role == "callee") {
            sendCallLog(st, "declined")
            wsClient?.sendWebRtcSignal(
                chatHash = st.chatHash,
                callId = st.callId,
                action = "reject",
                media = st.media,
                toUserHash = st.peerHash,
            )
        }
        teardown(TeardownReason.LocalReject)
    }

    /**
     * Before the callee answers, a caller's hangup is a cancel: it logs "cancelled" and sends
     * invite_cancel. In every other case it sends hangup, and a connected caller also sends the
     * completed log.
     */
    fun hangup() {
        val st = _state.value ?: return
        if (st.role == "caller" && st.phase == CallPhase.OutgoingRinging) {
            sendCallLog(st, "cancelled")
            wsClient?.sendWebRtcSignal(
                chatHash = st.chatHash,
                callId = st.callId,
                action = "invite_cancel",
                media = st.media,
                toUserHash = st.peerHash,
            )
        } else {
            maybeSendCompletedLog(st)
            wsClient?.sendWebRtcSignal(
                chatHash = st.chatHash,
                callId = st.callId,
                action = "hangup",
                media = st.media,
                toUserHash = st.peerHash,
            )
        }
        teardown(TeardownReason.LocalHangup)
    }

    fun setMinimized(minimized: Boolean) {
        val st = _state.value ?: return
        _state.value = st.copy(minimized = minimized)
    }

    /**
     * micMuted and the engine flag are opposites: muting when micMuted is false calls
     * setMicEnabled(false). Without an engine only the state flips.
     */
    fun toggleMic() {
        val st = _state.value ?: return
        val next = !st.micMuted
        webRtc?.setMicEnabled(!next)
        _state.value = st.copy(micMuted = next)
    }

    fun toggleSpeaker() {
        val st = _state.value ?: return
        // Ignored before Connecting. Until then the stored speakerOn is what
        // resetAudioBeforeWebRtc and media preparation read.
        if (st.phase != CallPhase.Active && st.phase != CallPhase.Connecting) return
        _state.value = st.copy(speakerOn = !st.speakerOn)
        applyCallAudioRoute()
    }

    fun toggleLocalVideo() {
        val st = _state.value ?: return
        if (st.phase != CallPhase.Active && st.phase != CallPhase.Connecting) return
        val ctx = appContext ?: return
        // The action is the opposite of the current local video flag.
        val enable = !st.hasLocalVideo
        scope.launch {
            // Video is turned on only once the camera permission is confirmed.
            if (enable) {
                if (CallPermissionBridge.ensureForCall(ctx, withVideo = true)) enableLocalVideoInternal()
            } else {
                disableLocalVideoInternal()
            }
        }
    }

    /**
     * Turns the camera on mid-call and renegotiates by sending a fresh offer with media "video".
     * The state flags change as soon as the camera starts, before the offer exists. A failed start
     * leaves everything unchanged.
     */
    private suspend fun enableLocalVideoInternal() {
        val st = _state.value ?: return
        val ws = wsClient ?: return
        val engine = ensureWebRtc()
        val started = withContext(Dispatchers.Default) {
            engine.startLocalVideo()
        }
        if (!started) return
        // Read again because the call may have changed during the background start.
        val current = _state.value ?: return
        _state.value = current.copy(hasLocalVideo = true, wasVideoCall = true)
        val offer = withContext(Dispatchers.Default) {
            engine.createOffer()
        } ?: return
        ws.sendWebRtcSignal(
            chatHash = st.chatHash,
            callId = st.callId,
            action = "offer",
            media = "video",
            payload = JSONObject()
                .put("type", offer.type.canonicalForm())
                .put("sdp", offer.description),
        )
    }

    /**
     * Turns the camera off and renegotiates. The local flag is cleared even if no new offer can be
     * created.
     */
    private suspend fun disableLocalVideoInternal() {
        val st = _state.value ?: return
        val ws = wsClient ?: return
        val engine = ensureWebRtc()
        withContext(Dispatchers.Default) {
            engine.stopLocalVideo()
        }
        val current = _state.value ?: return
        _state.value = current.copy(hasLocalVideo = false)
        val offer = withContext(Dispatchers.Default) {
            engine.createOffer()
        } ?: return
        // Video stays the media hint while the peer still sends video; otherwise the call is
        // described as audio.
        val mediaHint = if (_state.value?.hasRemoteVideo == true) "video" else "audio"
        ws.sendWebRtcSignal(
            chatHash = st.chatHash,
            callId = st.callId,
            action = "offer",
            media = mediaHint,
            payload = JSONObject()
                .put("type", offer.type.canonicalForm())
                .put("sdp", offer.description),
        )
    }

    /**
     * Runs on the caller when the callee accepts. If the caller now refuses the permission, hangup
     * runs while the call is still ringing, so it sends invite_cancel and logs "cancelled".
     */
    private fun handleRemoteAccept() {
        val ctx = appContext ?: return
        val st = _state.value ?: return
        if (st.role != "caller" || st.phase != CallPhase.OutgoingRinging) return
        scope.launch {
            if (!CallPermissionBridge.ensureForCall(ctx, st.isVideo)) {
                hangup()
                return@launch
            }
            resetAudioBeforeWebRtc(st.speakerOn)
            handleRemoteAcceptInternal()
        }
    }

    private fun handleRemoteAcceptInternal() {
        val st = _state.value ?: return
        // Re-checked after the suspension, so a duplicate accept, or one that arrives after a
        // hangup, is ignored.
        if (st.role != "caller" || st.phase != CallPhase.OutgoingRinging) return
        val ctx = appContext ?: return
        CallSoundManager.stopAll()
        _state.value = st.copy(
            phase = CallPhase.Connecting,
            statusText = ctx.getString(R.string.calls_connecting),
        )
        scope.launch {
            val engine = ensureWebRtc()
            val offer = withContext(Dispatchers.Default) {
                // Media is prepared before the offer is created, so the offer describes the local
                // tracks. Both steps run off the main thread.
                engine.prepareCaller(st.media, st.speakerOn, forwardEngineSignal(st))
                engine.createOffer()
            }
            // The video flag and audio route are applied even when no offer could be made. In that
            // case nothing is sent and the call stays Connecting.
            if (engine.hasLocalVideo()) _state.value = _state.value?.copy(hasLocalVideo = true)
            applyCallAudioRoute()
            offer ?: return@launch
            wsClient?.sendWebRtcSignal(
                chatHash = st.chatHash,
                callId = st.callId,
                action = "offer",
                media = st.media,
                payload = JSONObject()
                    .put("type", offer.type.canonicalForm())
                    .put("sdp", offer.description),
                toUserHash = st.peerHash,
            )
        }
    }

    /** Сбрасывает звук и пересоздаёт WebRTC-движок перед новым соединением. */
    private suspend fun resetAudioBeforeWebRtc(speakerOn: Boolean) {
        // Sounds stop and audio is restored first. Then the old engine's factory is disposed and
        // the engine dropped, so ensureWebRtc builds a new one that also picks up the stored video
        // sinks.
        val ctx = appContext ?: return
        CallSoundManager.stopAllAndRestoreAudio(ctx)
        delay(200)
        webRtc?.disposeFactory()
        webRtc = null
        val engine = ensureWebRtc()
        engine.warmUpFactory()
        engine.prepareAudioModeForCall(speakerOn)
        delay(100)
    }

    /** Применяет маршрут звука (громкая связь или нет) и датчик приближения. */
    private fun applyCallAudioRoute() {
        // Called both before and after the Active transition; only a call made once the phase is
        // Active can turn proximity on.
        val st = _state.value ?: return
        ensureWebRtc().prepareAudioModeForCall(st.speakerOn)
        syncProximity(st)
    }

    private fun syncProximity(st: CallUiState) {
        val h = proximity ?: return
        // Proximity is allowed only on the earpiece during an Active call. For example, turning
        // the speaker on in an Active call stops it.
        val allow = !st.speakerOn && st.phase == CallPhase.Active
        h.setProximityAllowed(allow)
        if (allow) h.start() else h.stop()
    }

    private fun stopProximity() {
        proximity?.setProximityAllowed(false)
        proximity?.stop()
    }

    /**
     * Runs from the engine's media-connected callback. The first applyCallAudioRoute still sees
     * the old phase. The second one, after the state becomes Active, is the one that can enable
     * proximity.
     */
    private fun onCallConnected() {
        val ctx = appContext ?: return
        applyCallAudioRoute()
        CallSoundManager.playConnected()
        val now = System.currentTimeMillis()
        val st = _state.value ?: return
        _state.value = st.copy(
            phase = CallPhase.Active,
            statusText = ctx.getString(R.string.calls_active),
            wasConnected = true,
            connectedAtMs = now,
            reconnectAttempt = 0,
        )
        applyCallAudioRoute()
        // The ticker starts once; a repeated connect keeps the existing loop.
        startDurationTicker()
    }

    /**
     * Rewrites statusText every second with the elapsed minutes and two-digit seconds. For
     * example, connectedAtMs 125000 ms in the past gives sec = 125 and "2:05". Ticks are skipped
     * while the call is not Active.
     */
    private fun startDurationTicker() {
        if (durationJobActive) return
        durationJobActive = true
        scope.launch {
            while (durationJobActive) {
                delay(1000)
                // A null state ends the loop even if the flag is still set.
                val st = _state.value ?: break
                if (st.phase != CallPhase.Active || st.connectedAtMs <= 0L) continue
                val sec = ((System.currentTimeMillis() - st.connectedAtMs) / 1000L).coerceAtLeast(0L)
                _state.value = st.copy(statusText = "%d:%02d".format(sec / 60, sec % 60), durationSec = sec.toInt())
            }
            // The loop may also end because the call state is gone; a later call starts anew.
            durationJobActive = false
        }
    }

    /**
     * Only an invite_cancel received while this side is still ringing as callee is logged, as
     * "dropped"; a reject produces no log here.
     */
    private fun handleRemoteCancel(action: String) {
        val st = _state.value ?: return
        if (st.role == "callee" && st.phase == CallPhase.Incoming && action == "invite_cancel") {
            sendCallLog(st, "dropped")
        }
        CallSoundManager.stopAll()
        val ctx = appContext ?: return
        CallNotification.dismiss(ctx)
        teardown(if (action == "reject") TeardownReason.RemoteReject else TeardownReason.RemoteInviteCancel)
    }

    /**
     * Lets teardown decide whether to tell the peer and whether to send the completed log.
     */
    private enum class TeardownReason {
        LocalHangup,
        LocalReject,
        RemoteHangup,
        RemoteReject,
        RemoteInviteCancel,
        SyncDismissedElsewhere,
    }

    private fun teardown(reason: TeardownReason) {
        val prev = _state.value
        // A ringing caller torn down for a local reject or a remote hangup still sends
        // invite_cancel. For the listed reasons nothing is sent, since hangup has already sent the
        // cancel or the peer started the ending.
        if (prev != null && prev.role == "caller" && prev.phase == CallPhase.OutgoingRinging) {
            when (reason) {
                TeardownReason.LocalHangup,
                TeardownReason.RemoteReject,
                TeardownReason.RemoteInviteCancel,
                TeardownReason.SyncDismissedElsewhere,
                -> Unit
                else -> wsClient?.sendWebRtcSignal(
                    chatHash = prev.chatHash,
                    callId = prev.callId,
                    action = "invite_cancel",
                    media = prev.media,
                    toUserHash = prev.peerHash,
                )
            }
        }
        // При удалённом завершении отправляем итоговую запись звонка (только у инициатора).
        if (prev != null && reason == TeardownReason.RemoteHangup) {
            maybeSendCompletedLog(prev)
        }
        // Sound cleanup runs even when unbound; every step after it needs the context.
        CallSoundManager.stopAllAndRestoreAudio(appContext)
        val ctx = appContext ?: return
        CallNotification.dismiss(ctx)
        stopProximity()
        // Clearing the flag lets the ticker loop exit. The engine is released but kept, and
        // resetAudioBeforeWebRtc replaces it on the next call.
        durationJobActive = false
        webRtc?.release()
        _state.value = null
    }

    /**
     * Sends the "completed" log at most once, only from the caller, and only for a call that
     * actually connected. For example, connectedAtMs 90500 ms in the past gives 90 seconds.
     */
    private fun maybeSendCompletedLog(st: CallUiState) {
        if (st.completedLogSent || st.role != "caller" || !st.wasConnected || st.connectedAtMs <= 0L) {
            return
        }
        val durationSec = ((System.currentTimeMillis() - st.connectedAtMs) / 1000L).toInt().coerceAtLeast(0)
        sendCallLog(st, "completed", durationSec)
        _state.value = st.copy(completedLogSent = true)
    }

    /**
     * Posts the call record as a chat message whose text is "fccall:" followed by JSON, for
     * example fccall:{"v":1,"m":"audio","s":"declined"}. The "sec" field is added only for a
     * completed call longer than zero seconds. Sending runs in the background and any failure is
     * swallowed.
     */
    private fun sendCallLog(st: CallUiState, status: String, durationSec: Int = 0) {
        if (status == "completed" && st.completedLogSent) return
        val client = wsClient ?: return
        val media = if (st.isVideo) "video" else "audio"
        val spec = JSONObject()
            .put("v", 1)
            .put("m", media)
            .put("s", status)
        if (status == "completed" && durationSec > 0) spec.put("sec", durationSec)
        val content = "fccall:$spec"
        scope.launch {
            runCatching {
                client.sendChatMessage(
                    chatHash = st.chatHash,
                    text = content,
                    photoUrls = emptyList(),
                    replyToMessageHash = null,
                    tempId = null,
                    viewOnce = false,
                    ttlSeconds = null,
                    silent = false,
                )
            }
        }
        if (status == "completed") {
            // The flag goes onto a copy of the passed snapshot, which then replaces the current
            // state.
            _state.value = st.copy(completedLogSent = true)
        }
    }

    private data class PeerVisual(
        val name: String,
        val avatarUrl: String,
        val avatarColor: String,
        val avatarLetters: String,
    )

    /**
     * Prefers the cached chat entry, and a group chat uses its group avatar when one is set.
     * Without a cached chat, the name falls back to the first 12 characters of the peer hash, then
     * to the first 8 of the chat hash.
     */
    private fun resolvePeerChat(chatHash: String, peerHash: String): PeerVisual {
        val chat = wsClient?.chats?.value?.firstOrNull { it.chatHash == chatHash }
        if (chat != null) {
            val avatar = if (chat.isGroup && chat.groupAvatarUrl.isNotBlank()) {
                chat.groupAvatarUrl
            } else {
                chat.avatarUrl
            }
            return PeerVisual(
                name = chat.name.ifBlank { peerHash.take(12) },
                avatarUrl = avatar,
                avatarColor = chat.avatarColor,
                avatarLetters = chat.avatarLetters,
            )
        }
        return PeerVisual(
            name = peerHash.take(12).ifBlank { chatHash.take(8) },
            avatarUrl = "",
            avatarColor = "#7c3aed",
            avatarLetters = "?",
        )
    }
}
