/*
 * Builds the settings page for the nearby Bluetooth LE mode: a card of switches, the local
 * identity and a list of nearby devices. Three preference flows from AppPreferences and the
 * controller's uiState flow drive the UI, and LaunchedEffect blocks push preference changes into
 * the controller. The switches do not change the controller directly. They hand off to helper
 * functions that take the scope, preferences and controller, and the BLE switch also goes through
 * the permission launcher. The device list merges scanned peers with ready mesh peers so that each
 * identity gets one card.
 */
package ru.bridelio.flowchat.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.collectLatest
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.transport.ble.NearbyConnectionPhase
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import ru.bridelio.flowchat.transport.ble.NearbyMeshPeerUi
import ru.bridelio.flowchat.transport.ble.NearbyUiState
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.transport.ble.NearbyPeerUi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material3.Icon

/**
 * Accent colour for the security note, the relay-on status text, the "on" indicator dot and the
 * Connect button. On the peer cards one accent colour drives every connected-state cue: the border
 * at 45% alpha, the badge fill at 16%, the icon tint, the connected subtitle colour and the button
 * container. Changing it restyles all of them together.
 */
private val NearbySettingsAccent = Color(0xFF0D9488)
private val NearbyMapBg = Color(0xFFF0FDFA)
/**
 * Colour for nodes that are not ready (not one hop away), and for their glyphs.
 */
private val NearbyDimNode = Color(0xFF94A3B8)

/**
 * Stateless toward the caller except for two inputs. snackbarHostState is where helpers and
 * controller events show messages, and onConnect is shared by every peer card, the network map
 * section and the bottom Connect button.
 */
@Composable
fun NearbySettingsScreen(
    snackbarHostState: SnackbarHostState,
    onConnect: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // AppPreferences and the controller are wrapped in remember so recomposition keeps one
    // instance for as long as this screen stays in composition.
    val preferences = remember { AppPreferences(context) }
    val controller = remember { BleExperimentalController.get(context) }
    val uiState by controller.uiState.collectAsState()
    // The initial values apply until each preference flow first emits. BLE starts as unknown and
    // reads as off, and its effect waits for the stored value. Relay starts as on and profile
    // hiding as off, so their effects can run once with these defaults before the stored values
    // arrive.
    val bleStored by preferences.bleExperimentalEnabled.collectAsState<Boolean, Boolean?>(initial = null)
    val bleEnabled = bleStored ?: false
    val relayEnabled by preferences.nearbyRelayEnabled.collectAsState(initial = true)
    val profileHidden by preferences.nearbyProfileHidden.collectAsState(initial = false)
    // Kept as a MutableState holder rather than a delegated var, so onBleToggled receives the
    // holder itself and not a snapshot of its Boolean.
    val pendingBle = remember { mutableStateOf(false) }
    // Local to this composition and not persisted; it toggles the network map card and starts true
    // each time the screen is entered.
    var cardVisible by remember { mutableStateOf(true) }
    // Null until the map section reports a name through onNameChange. The value is then passed
    // back to the map section as its statusText.
    var nameInput by remember { mutableStateOf<String?>(null) }

    // The permission result is forwarded with the same controller, scope, preferences and snackbar
    // that the toggle uses, so the permission flow can finish what onBleToggled started.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        onPermissionsResult(
            bleController = controller,
            scope = scope,
            preferences = preferences,
            snackbarHostState = snackbarHostState,
            context = context,
            result = result,
        )
    }

    // Runs on first composition and again whenever the stored hide flag changes, keeping the
    // controller's profile visibility in step with the preference.
    LaunchedEffect(profileHidden) {
        controller.profiles.applyLocalVisibility(profileHidden)
    }

    // Keyed on Unit, so it runs once per entry into composition. It refreshes capabilities first,
    // then reads the session once. With no stored session the local profile is left as the
    // controller already has it.
    LaunchedEffect(Unit) {
        controller.refreshCapabilities()
        val session = SessionStore(context).readSessionOnce()
        if (session != null) {
            controller.setLocalProfile(session.userName, session.username, session.userHash)
        }
    }

    // Re-advertises relay support each time the preference changes, including the first run with
    // the initial value of true.
    LaunchedEffect(relayEnabled) {
        controller.setRelayAdvertised(relayEnabled)
    }

    // The effect restarts only when the stored value changes, and it uses that value and the
    // uiState read when it runs. Turning on requires every permission to be granted already.
    // Otherwise nothing happens here and the permission request is left to the toggle path. If the
    // preference and the controller already agree, neither branch runs.
    LaunchedEffect(bleStored) {
        val stored = bleStored ?: return@LaunchedEffect
        if (stored && hasAllPermissions(context) && !uiState.enabled) {
            controller.setEnabled(true)
        } else if (!stored && uiState.enabled) {
            controller.setEnabled(false)
        }
    }

    // collectLatest cancels a still-running handler when a newer event arrives, so only the latest
    // event's handling runs to completion.
    LaunchedEffect(controller) {
        controller.events.collectLatest(nearbySettingsEventHandler(snackbarHostState))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        NearbySectionLabel(stringResource(R.string.nearby_experimental_badge))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(FlowChatLightColors.surface)
                .padding(16.dp),
        ) {
            Text(
                text = stringResource(R.string.nearby_title),
                color = FlowChatLightColors.textDark,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
                fontFamily = interFontFamily,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.nearby_subtitle_v2),
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.nearby_security_note_v2),
                color = NearbySettingsAccent,
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "Имя берётся из аккаунта FlowChat",
                color = FlowChatLightColors.textMuted,
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
            // Prefers the username without its leading @ and falls back to the display name when
            // that is blank. For example, "@anna" gives "anna", while a blank username with the
            // display name "Anna" gives "Anna".
            val displayNameRaw = uiState.localUsername.removePrefix("@").ifBlank {
                uiState.localDisplayName
            }
            // When both the username and the display name are blank, no name line is shown. When a
            // username exists, it is always shown with exactly one @ in front, even if it was
            // stored without one.
            if (displayNameRaw.isNotBlank()) {
                val shownName = if (uiState.localUsername.isNotBlank()) {
                    "@${uiState.localUsername.removePrefix("@")}"
                } else {
                    displayNameRaw
                }
                Text(
                    text = shownName,
                    color = FlowChatLightColors.textDark,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 18.sp,
                    fontFamily = interFontFamily,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.nearby_toggle),
                        color = FlowChatLightColors.textDark,
                        fontWeight = FontWeight.Medium,
                        fontFamily = interFontFamily,
                    )
                    Text(
                        text = uiState.statusMessage,
                        color = FlowChatLightColors.textMuted,
                        fontSize = 12.sp,
                        fontFamily = interFontFamily,
                    )
                }
                // The switch shows what the controller reports, like the status text beside it.
                Switch(
                    checked = uiState.enabled,
                    onCheckedChange = { enabled ->
                        onBleToggle(
                            launcher = permissionLauncher,
                            scope = scope,
                            context = context,
                            userDeclined = pendingBle,
                            snackbarHostState = snackbarHostState,
                            preferences = preferences,
                            bleController = controller,
                            isChecked = enabled,
                        )
                    },
                )
            }
            if (uiState.localEphemeralId.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.nearby_local_id, uiState.localEphemeralId),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = interFontFamily,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp),
                ) {
                    Text(
                        text = stringResource(R.string.nearby_relay_toggle),
                        color = FlowChatLightColors.textDark,
                        fontWeight = FontWeight.Medium,
                        fontFamily = interFontFamily,
                    )
                    Text(
                        text = if (relayEnabled) {
                            stringResource(R.string.nearby_relay_on)
                        } else {
                            stringResource(R.string.nearby_relay_off)
                        },
                        color = if (relayEnabled) NearbySettingsAccent else FlowChatLightColors.textMuted,
                        fontSize = 12.sp,
                        fontFamily = interFontFamily,
                    )
                    // The pending count is read from the controller each time this block composes,
                    // and only while relay is on.
                    if (relayEnabled) {
                        Text(
                            text = stringResource(
                                R.string.nearby_relay_pending,
                                controller.relayPendingCount(),
                            ),
                            color = FlowChatLightColors.textMuted,
                            fontSize = 12.sp,
                            fontFamily = interFontFamily,
                        )
                    }
                }
                // Relay and profile-hiding changes go through helpers with the scope, preferences
                // and controller. The effects above apply the new stored value to the controller
                // once the preference flow emits it.
                Switch(
                    checked = relayEnabled,
                    onCheckedChange = { enabled ->
                        onRelayToggled(scope, preferences, controller, enabled)
                    },
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp),
                ) {
                    // These labels are hard-coded literals, unlike the other texts on this screen,
                    // which come from string resources.
                    Text(
                        text = "Скрыть профиль в Nearby",
                        color = FlowChatLightColors.textDark,
                        fontWeight = FontWeight.Medium,
                        fontFamily = interFontFamily,
                    )
                    Text(
                        text = if (profileHidden) {
                            "Описание и аватар не передаются"
                        } else {
                            "Профиль виден устройствам рядом"
                        },
                        color = FlowChatLightColors.textMuted,
                        fontSize = 12.sp,
                        fontFamily = interFontFamily,
                    )
                }
                Switch(
                    checked = profileHidden,
                    onCheckedChange = { enabled ->
                        onProfileHiddenToggled(scope, preferences, controller, enabled)
                    },
                )
            }
            if (uiState.localEphemeralId.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Device ID (технический)",
                    color = FlowChatLightColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = interFontFamily,
                )
                Text(
                    text = uiState.localEphemeralId,
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )
            }
        }

        NearbySectionLabel(stringResource(R.string.nearby_devices_section))

        // The status row and its hide/show button appear only while BLE is on. The button flips
        // cardVisible and does not change any preference.
        if (bleEnabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(NearbySettingsAccent, CircleShape),
                    )
                    Text(
                        text = " ${stringResource(R.string.nearby_status_on)}",
                        color = NearbySettingsAccent,
                        fontSize = 13.sp,
                        fontFamily = interFontFamily,
                    )
                }
                TextButton(
                    onClick = { cardVisible = !cardVisible },
                ) {
                    Text(
                        text = stringResource(R.string.nearby_hide_card),
                        fontFamily = interFontFamily,
                    )
                }
            }
        }
        // The map section needs BLE on and the card not hidden by the button above.
        if (bleEnabled && cardVisible) {
            NearbyNetworkMapSection(
                state = uiState,
                selectedPeerId = nameInput,
                onSelectPeer = { name -> nameInput = name },
                onAction = onConnect,
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Chooses exactly one of three states. BLE off shows a hint. No scanned peers, with the
        // phase not yet Ready, shows a scanning hint. In every other case the list is built, and
        // if the phase is Ready with no scanned peers, only ready mesh peers produce cards.
        if (!bleEnabled) {
            Text(
                text = stringResource(R.string.nearby_off_hint),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
            )
        } else if (uiState.peers.isEmpty() && uiState.phase != NearbyConnectionPhase.Ready) {
            Text(
                text = stringResource(R.string.nearby_scanning_hint),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
            )
        } else {
            // One card per device identity: scanned peers first, then ready mesh peers not seen yet
            val seen = mutableSetOf<String>()
            // For each scanned peer, the first ready mesh peer is found whose address or deviceId
            // matches, ignoring case. Mesh peers that are not ready are never matched.
            uiState.peers.forEach { peer ->
                val mesh = uiState.meshPeers.firstOrNull { meshPeer ->
                    meshPeer.ready &&
                        (
                            meshPeer.address.equals(peer.address, ignoreCase = true) ||
                                meshPeer.deviceId.equals(peer.ephemeralId, ignoreCase = true)
                            )
                }
                // The identity is the mesh deviceId when matched, otherwise the ephemeral id, or
                // the address if that is blank, all in lower case. For example, a peer with
                // ephemeralId "x1" matched by a mesh peer with deviceId "X1" gets the key "x1".
                val identityKey = (mesh?.deviceId ?: peer.ephemeralId.ifBlank { peer.address })
                    .lowercase()
                // add returns false for a key that is already present. A second scanned peer with
                // the same identity is skipped, and only its first occurrence is kept.
                if (!seen.add(identityKey)) return@forEach
                // A peer counts as connected either through a ready mesh match, or when it is the
                // controller's connected address (compared case-sensitively here) and the phase is
                // Ready.
                val connected = mesh != null || (
                    uiState.connectedAddress == peer.address &&
                        uiState.phase == NearbyConnectionPhase.Ready
                    )
                // Connect is offered only to connected peers, and a non-mesh connection also needs
                // an encrypted session. A connected peer with no mesh match on an unencrypted
                // session is shown as connected but cannot be opened.
                NearbyPeerCard(
                    name = peerTitleOf(meshPeer = mesh, peer = peer),
                    username = mesh?.username?.removePrefix("@")?.ifBlank { null },
                    isConnected = connected,
                    isEncrypted = connected &&
                        (mesh != null || uiState.sessionEncrypted),
                    onOpenChat = onConnect,
                )
            }
            // Ready mesh peers that had no scanned counterpart are added last. In the "x1"
            // example, the mesh pass finds "x1" already in the set and skips it, so that device
            // shows a single card.
            uiState.meshPeers.filter { it.ready }.forEach { mesh ->
                val identityKey = mesh.deviceId.lowercase()
                if (!seen.add(identityKey)) return@forEach
                // Mesh-only cards are always connected and connectable, because only ready mesh
                // peers reach this loop.
                NearbyPeerCard(
                    name = peerTitleOf(meshPeer = mesh, peer = null),
                    username = mesh.username.removePrefix("@").ifBlank { null },
                    isConnected = true,
                    isEncrypted = true,
                    onOpenChat = onConnect,
                )
            }
        }

        // Depends only on the phase, so this Connect button can appear even when BLE is switched
        // off, provided the controller still reports Ready.
        if (uiState.phase == NearbyConnectionPhase.Ready) {
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = onConnect,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NearbySettingsAccent),
            ) {
                Text(stringResource(R.string.nearby_connect), fontFamily = interFontFamily)
            }
        }
    }
}

/**
 * Section headings are upper-cased in code, so the string resources can be written in normal case.
 */
@Composable
private fun NearbySectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily,
        letterSpacing = 0.4.sp,
    )
}

/*
 * Builds the network-map card on the Nearby settings screen from a NearbyUiState snapshot. Ready
 * mesh peers, online users and routes are merged into one peer list, each peer is placed at a
 * pixel position on a circle, and a map from lowercased id to position lets the Canvas draw links
 * by id. Nodes and labels are laid over the Canvas with pixel offsets taken from the same
 * coordinates. Tapping a node passes its id to onSelectPeer; the caller feeds it back as
 * selectedPeerId, which drives the ring highlight and the detail row below.
 */

/*
 * Network map section of the Nearby settings screen: draws the mesh peers as a
 * ring around the local node with the links between them.
 */

/**
 * Stateless: it reads only the state and selectedPeerId passed in and reports taps and the action
 * button through the two callbacks.
 */
@Composable
private fun NearbyNetworkMapSection(
    state: NearbyUiState,
    selectedPeerId: String?,
    onSelectPeer: (String) -> Unit,
    onAction: () -> Unit,
) {
    val current = state

    // Only ready mesh peers count here; they feed the link counter, the peer list and the fallback
    // star edges.
    val peers = current.meshPeers.filter { it.ready }
    val topology = current.topology
    val graphPeers = remember(topology, peers) {
        // Keys are lowercased ids, and the insertion order is kept. The first source to add an id
        // wins and later ones are skipped, so ready mesh peers beat online users, which beat
        // routes. The order also fixes each peer's place on the ring.
        val out = linkedMapOf<String, NearbyMeshPeerUi>()
        peers.forEach { out[it.deviceId.lowercase()] = it }
        topology.onlineUsers.forEach { user ->
            val key = user.nodeId.lowercase()
            // Blank node ids are skipped so that no nameless entry is created.
            if (key.isNotBlank() && key !in out) {
                // An online user is marked ready only when it is a direct neighbour (hopCount 1).
                out[key] = NearbyMeshPeerUi(
                    deviceId = user.nodeId,
                    name = user.displayName.ifBlank { user.username },
                    username = user.username,
                    userHash = user.userHash,
                    ready = user.hopCount == 1,
                    hasInternet = user.internetAvailable,
                )
            }
        }
        // Route destinations fill in nodes known only from routing, with the same one-hop rule for
        // ready.
        topology.routes.forEach { route ->
            val key = route.destNodeId.lowercase()
            if (key !in out) {
                out[key] = NearbyMeshPeerUi(
                    deviceId = route.destNodeId,
                    name = route.displayName,
                    ready = route.hopCount == 1,
                    hasInternet = route.viaInternetGateway,
                )
            }
        }
        out.values.toList()
    }
    // Fallback chain: username without a leading "@", then display name, then ephemeral id, then
    // the localized "you" string.
    val localLabel = current.localUsername.removePrefix("@")
        .ifBlank { current.localDisplayName }
        .ifBlank { current.localEphemeralId.ifBlank { stringResource(R.string.nearby_network_map_you) } }
    val localId = current.localEphemeralId
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .background(NearbyMapBg, RoundedCornerShape(16.dp))
            .border(1.dp, NearbySettingsAccent.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Both numbers have a floor. With liveLinks 0 and 3 ready peers the counter shows 3, and a
        // maxLinks of 0 shows as 5.
        Text(
            text = stringResource(
                R.string.nearby_network_map_links,
                current.liveLinks.coerceAtLeast(peers.size),
                current.maxLinks.coerceAtLeast(5),
            ),
            color = NearbySettingsAccent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily,
        )
        Spacer(Modifier.height(8.dp))
        // The map area has a fixed 220dp height and spans the full width. The constraints give the
        // pixel size used for every position below.
        BoxWithConstraints(Modifier.fillMaxWidth().height(220.dp)) {
            class MapNode(
                val id: String,
                val label: String,
                val ready: Boolean,
                val hasInternet: Boolean,
                val x: Float,
                val y: Float,
            )

            val density = LocalDensity.current
            val wp = with(density) { maxWidth.toPx() }
            val hp = with(density) { maxHeight.toPx() }
            val cx = wp / 2f
            val cy = hp / 2f
            // Ring radius is 34% of the shorter side. For a 600×500 px box that is 170 px around
            // the centre (300, 250).
            val ringR = min(wp, hp) * 0.34f
            // Half of the 44dp node circle. Subtracting it from a point's coordinates places the
            // circle's centre on that point.
            val nodePxRadius = with(density) { 22.dp.toPx() }
            val connectedRefs = remember(graphPeers, wp, hp) {
                val list = mutableListOf<MapNode>()
                // The floor of 1 keeps the division non-zero. With no peers the loop below does
                // nothing anyway.
                val n = graphPeers.size.coerceAtLeast(1)
                graphPeers.forEachIndexed { i, peer ->
                    val angle = (2.0 * kotlin.math.PI * i /
                        n) - kotlin.math.PI / 2.0
                    // Label preference: username shown with exactly one "@", then a name that does
                    // not start with "FC-" (any case), else the first 8 characters of the device
                    // id.
                    val label = when {
                        peer.username.isNotBlank() -> "@${peer.username.removePrefix("@")}"
                        peer.name.isNotBlank() && !peer.name.startsWith("FC-", true) -> peer.name
                        else -> peer.deviceId.take(8)
                    }
                    list.add(
                        MapNode(
                            peer.deviceId,
                            label,
                            peer.ready,
                            peer.hasInternet,
                            x = cx + (ringR * cos(angle)).toFloat(),
                            y = cy + (ringR * sin(angle)).toFloat(),
                        ),
                    )
                }
                list
            }
            // Id-to-point lookup for edge drawing. The local node sits at the centre, and ids are
            // lowercased so that edges match regardless of case.
            val positions = remember(connectedRefs, localId, cx, cy) {
                val out = mutableMapOf<String, Offset>()
                out[localId.lowercase()] = Offset(cx, cy)
                connectedRefs.forEach { out[it.id.lowercase()] = Offset(it.x, it.y) }
                out
            }
            // Without known topology edges, link the local node to each ready peer
            val edgeList = remember(topology.edges, peers, localId) {
                // Known topology edges are used as given. The star from the local node to each
                // ready peer is added only when that list is empty.
                val stars = topology.edges.toMutableList()
                if (stars.isEmpty()) {
                    peers.forEach { peer ->
                        stars.add(localId to peer.deviceId)
                    }
                }
                stars
            }
            Canvas(Modifier.fillMaxSize()) {
                edgeList.forEach { (a, b) ->
                    val start = positions[a.lowercase()] ?: return@forEach
                    val end = positions[b.lowercase()] ?: return@forEach
                    // Links touching the local node are drawn solid, thicker and more opaque. All
                    // others are dashed with 10 px on and 8 px off.
                    val touchesLocal = a.equals(localId, true) || b.equals(localId, true)
                    drawLine(
                        color = NearbySettingsAccent.copy(alpha = if (touchesLocal) 0.75f else 0.45f),
                        start = start,
                        end = end,
                        strokeWidth = if (touchesLocal) 3.5f else 2.5f,
                        cap = StrokeCap.Round,
                        pathEffect = if (touchesLocal) null else PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                    )
                }
            }
            // Local node circle at the centre, showing the first letter of localLabel in upper
            // case.
            Box(
                Modifier
                    .offset { IntOffset((cx - nodePxRadius).roundToInt(), (cy - nodePxRadius).roundToInt()) }
                    .size(44.dp)
                    .background(NearbySettingsAccent, CircleShape)
                    .border(BorderStroke(2.dp, Color.White), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = localLabel.take(1).uppercase(),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = interFontFamily,
                )
            }
            // The 80dp label is shifted left by 40dp so that it is centred under the circle, 4dp
            // below its edge.
            Text(
                text = localLabel.take(12),
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (cx - with(density) { 40.dp.toPx() }).roundToInt(),
                            (cy + nodePxRadius + with(density) { 4.dp.toPx() }).roundToInt(),
                        )
                    }
                    .width(80.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            connectedRefs.forEach { node ->
                val selected = selectedPeerId == node.id
                Box(
                    Modifier
                        .offset { IntOffset((node.x - nodePxRadius).roundToInt(), (node.y - nodePxRadius).roundToInt()) }
                        .size(44.dp)
                        .background(
                            if (node.ready) NearbySettingsAccent.copy(alpha = 0.18f) else NearbyDimNode.copy(alpha = 0.2f),
                            CircleShape,
                        )
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = when {
                                // A selected node gets a full-accent 2dp border; otherwise the
                                // border is 1dp and its colour depends on readiness.
                                selected -> NearbySettingsAccent
                                node.ready -> NearbySettingsAccent.copy(alpha = 0.55f)
                                else -> NearbyDimNode.copy(alpha = 0.5f)
                            },
                            shape = CircleShape,
                        )
                        .clickable { onSelectPeer(node.id) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = when {
                            // Nodes with internet show a globe. Others show the first letter of
                            // the label without "@", or "?" when the label is empty.
                            node.hasInternet -> "🌐"
                            else -> node.label.removePrefix("@").take(1).uppercase().ifBlank { "?" }
                        },
                        color = if (node.ready) NearbySettingsAccent else NearbyDimNode,
                        fontSize = if (node.hasInternet) 14.sp else 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFontFamily,
                    )
                }
                // Same centring as the local label: 84dp wide, shifted left by 42dp, and 2dp below
                // the circle.
                Text(
                    text = node.label.take(14),
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                (node.x - with(density) { 42.dp.toPx() }).roundToInt(),
                                (node.y + nodePxRadius + with(density) { 2.dp.toPx() }).roundToInt(),
                            )
                        }
                        .width(84.dp),
                    color = if (node.ready) FlowChatLightColors.textDark else FlowChatLightColors.textMuted,
                    fontSize = 10.sp,
                    fontFamily = interFontFamily,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Looked up among all graph peers by exact device id. The detail row appears only when a
        // peer matches.
        val selected = graphPeers.firstOrNull { it.deviceId == selectedPeerId }
        if (selected != null) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hop count comes from the online-user entry with the same node id, ignoring case.
                val route = current.topology.onlineUsers.firstOrNull { it.nodeId.equals(selected.deviceId, true) }
                // Without that entry a ready peer is assumed to be 1 hop, and any other peer has
                // an unknown count.
                val hops = route?.hopCount ?: if (selected.ready) 1 else null
                Text(
                    buildString {
                        append(
                            selected.username.let { u ->
                                if (u.isNotBlank()) {
                                    "@${u.removePrefix("@")}"
                                } else {
                                    selected.name.ifBlank { selected.deviceId }
                                }
                            },
                        )
                        // The hop count is shown only beyond one hop. For example, 3 hops gives
                        // "@name · 3 hops".
                        if (hops != null && hops > 1) append(" \u00b7 $hops hops")
                        if (selected.hasInternet) append(" \u00b7 🌐")
                    },
                    Modifier.weight(1f),
                    color = FlowChatLightColors.textDark,
                    fontWeight = FontWeight.Medium,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The action button is shown only for ready peers. onAction receives no peer id.
                if (selected.ready) {
                    Button(
                        onClick = onAction,
                        colors = ButtonDefaults.buttonColors(NearbySettingsAccent),
                    ) { Text(stringResource(R.string.nearby_topology_message)) }
                }
            }
        }
    }
}

/*
 * Handlers for the nearby settings switches check the BLE runtime permissions, ask for them
 * through a result launcher, then save the matching preference and drive the BLE controller inside
 * coroutines. Turning BLE on without permissions never saves anything directly: the first time it
 * launches the request and onPermissionsResult finishes the enable path, and later times it only
 * shows a snackbar. The scan and advertise switches save their own flag and restart the controller
 * only while BLE is on, and peerTitleOf picks a display title for a nearby peer.
 */

// Android 12+ uses the dedicated Bluetooth permissions; older versions need location for BLE scans.
private fun requiredBlePermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
    )
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Returns false as soon as any required permission is missing, so a partial grant counts as no
 * grant.
 */
private fun hasAllPermissions(context: Context): Boolean = requiredBlePermissions().all { permission ->
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Handles the BLE switch. Permissions are requested only once; after that a missing
 * permission is reported with a snackbar instead of asking again.
 */
private fun onBleToggle(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    scope: CoroutineScope,
    context: Context,
    userDeclined: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    preferences: AppPreferences,
    bleController: BleExperimentalController,
    isChecked: Boolean,
) {
    if (isChecked) {
        if (!hasAllPermissions(context)) {
            // userDeclined is set before the request is launched, so any later attempt falls
            // through to the snackbar whatever the user answered.
            if (!userDeclined.value) {
                userDeclined.value = true
                launcher.launch(requiredBlePermissions())
            } else {
                scope.launch {
                    snackbarHostState.showSnackbar(context.getString(R.string.snackbar_ble_no_permissions))
                }
            }
            // Returning here leaves both the preference and the controller unchanged; the switch
            // only turns on through onPermissionsResult.
            return
        }
        scope.launch {
            preferences.setBleExperimentalEnabled(true)
            bleController.setEnabled(true)
        }
    } else {
        scope.launch {
            // Turning off stops the controller before clearing the preference, the reverse of the
            // enable order.
            bleController.setEnabled(false)
            preferences.setBleExperimentalEnabled(false)
        }
    }
}

private fun onScanToggle(
    scope: CoroutineScope,
    preferences: AppPreferences,
    bleController: BleExperimentalController,
    isChecked: Boolean,
) {
    scope.launch {
        preferences.setBleScanEnabled(isChecked)
        // setBleEnabled(true) runs again after the flag is saved, but only while BLE is on;
        // otherwise the flag is just stored.
        if (preferences.getBleExperimentalEnabled()) bleController.setEnabled(true)
    }
}

private fun onAdvertiseToggle(
    scope: CoroutineScope,
    preferences: AppPreferences,
    bleController: BleExperimentalController,
    isChecked: Boolean,
) {
    scope.launch {
        preferences.setBleAdvertiseEnabled(isChecked)
        if (preferences.getBleExperimentalEnabled()) bleController.setEnabled(true)
    }
}

private fun onPermissionsResult(
    bleController: BleExperimentalController,
    scope: CoroutineScope,
    preferences: AppPreferences,
    snackbarHostState: SnackbarHostState,
    context: Context,
    result: Map<String, @JvmSuppressWildcards Boolean>,
) {
    // An empty result map counts as not granted, since the request did not complete.
    val allGranted = result.isNotEmpty() && result.values.all { it }
    // Capabilities are refreshed whether or not the grant succeeded.
    bleController.refreshCapabilities()
    if (allGranted) {
        scope.launch {
            preferences.setBleExperimentalEnabled(true)
            bleController.setEnabled(true)
        }
    } else {
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.snackbar_ble_no_permissions))
        }
    }
}

private fun peerTitleOf(meshPeer: NearbyMeshPeerUi?, peer: NearbyPeerUi?): String =
    if (meshPeer != null) {
        // "@alex" gives "alex"; "@" alone becomes blank and falls back to name, then to the
        // default title if that is blank too.
        meshPeer.username.removePrefix("@").ifBlank { meshPeer.name }.ifBlank { "Пользователь FlowChat" }
    } else {
        // A null peer gives an empty name, so the default title is used; names like "fc-12" are
        // also replaced.
        peer?.displayName.orEmpty()
            .takeIf { it.isNotBlank() && !it.startsWith("FC-", ignoreCase = true) }
            ?: "Пользователь FlowChat"
    }

/*
 * Draws one card for a nearby peer. The card has a round badge with a Bluetooth icon, the peer's
 * name, a status subtitle, and a bottom area that depends on connection state. When connected,
 * that area holds a button that calls the supplied open-chat callback; otherwise it shows a muted
 * text line. The caller owns all state: the card only reads the name, optional username and two
 * flags it is given, so any change to them recomposes it.
 */

@Composable
private fun NearbyPeerCard(
    name: String,
    username: String?,
    isConnected: Boolean,
    isEncrypted: Boolean,
    onOpenChat: () -> Unit,
) {
    // Modifier order matters here. The first padding comes before background and border, so it
    // acts as an outer margin around the rounded card. The final 14dp padding insets the content
    // inside the border. Swapping them would paint the background into the margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(FlowChatLightColors.surface, RoundedCornerShape(14.dp))
            .border(
                width = 1.dp,
                color = if (isConnected) NearbySettingsAccent.copy(alpha = .45f) else FlowChatLightColors.border.copy(alpha = .55f),
                shape = RoundedCornerShape(14.dp),
            )
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(NearbySettingsAccent.copy(alpha = .16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Bluetooth,
                    contentDescription = null,
                    tint = NearbySettingsAccent,
                    modifier = Modifier.size(18.dp),
                )
            }

            // weight(1f) gives this column all the row width left after the 36dp badge and its
            // 10dp start padding.
            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
            ) {
                Text(
                    text = name,
                    color = FlowChatLightColors.textDark,
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.SemiBold,
                )
                // Username prefix only when known; "encrypted" state only matters once connected
                val subtitle = when {
                    // Branches are checked top to bottom, so the username-and-encrypted case must
                    // stay ahead of the bare encrypted case. For example, connected, encrypted and
                    // username "ann" yield "@ann · " plus the encrypted-connection string. A
                    // disconnected peer ignores both isEncrypted and username and falls through to
                    // the device subtitle.
                    isConnected && isEncrypted && username != null ->
                        "@" + username + " \u00b7 " + stringResource(R.string.nearby_connected_encrypted)
                    isConnected && isEncrypted -> stringResource(R.string.nearby_connected_encrypted)
                    isConnected && username != null ->
                        "@" + username + " \u00b7 " + stringResource(R.string.nearby_connected)
                    isConnected -> stringResource(R.string.nearby_connected)
                    else -> stringResource(R.string.nearby_device_subtitle)
                }
                Text(
                    text = subtitle,
                    color = if (isConnected) NearbySettingsAccent else FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // onOpenChat can only fire from this card while isConnected is true; a disconnected peer
        // gets a plain, non-clickable status text instead.
        if (isConnected) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onOpenChat,
                    colors = ButtonDefaults.buttonColors(containerColor = NearbySettingsAccent),
                ) {
                    Text(text = "Открыть чат", fontFamily = interFontFamily)
                }
            }
        } else {
            Text(
                text = "Автоподключение…",
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
                fontSize = 12.sp,
            )
        }
    }
}

private fun onRelayToggled(
    scope: CoroutineScope,
    preferences: AppPreferences,
    controller: BleExperimentalController,
    enabled: Boolean,
) {
    scope.launch { setNearbyRelay(preferences, enabled, controller) }
}

private fun onProfileHiddenToggled(
    scope: CoroutineScope,
    preferences: AppPreferences,
    controller: BleExperimentalController,
    enabled: Boolean,
) {
    scope.launch { setNearbyProfileHidden(preferences, enabled, controller) }
}

/**
 * Shows each controller event text in the screen's snackbar.
 */
private fun nearbySettingsEventHandler(snackbarHostState: SnackbarHostState): suspend (String) -> Unit =
    { message -> snackbarHostState.showSnackbar(message) }
