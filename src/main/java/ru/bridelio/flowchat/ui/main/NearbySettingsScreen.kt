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

/**
 * Accent colour for the security note, the relay-on status text, the "on" indicator dot and the
 * Connect button.
 */
private val NearbyAccent = Color(0xFF0D9488)
private val NearbyMapBg = Color(0xFFF0FDFA)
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
    // The initial values apply until each preference flow first emits. BLE and relay therefore
    // start as on and profile hiding as off, so the effects below can run once with these defaults
    // before the stored values arrive.
    val bleEnabled by preferences.bleExperimentalEnabled.collectAsState(initial = true)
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
            controller = controller,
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

    // The effect restarts only when bleEnabled changes, and it uses the uiState read at that
    // moment. Turning on requires every permission to be granted already. Otherwise nothing
    // happens here and the permission request is left to the toggle path. If the preference and
    // the controller already agree, neither branch runs.
    LaunchedEffect(bleEnabled) {
        if (bleEnabled && hasAllPermissions(context) && !uiState.enabled) {
            controller.setEnabled(true)
        } else if (!bleEnabled && uiState.enabled) {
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
                color = NearbyAccent,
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
                // The switch reflects the stored preference, not uiState.enabled. While a
                // permission request is pending, the switch can show a state the controller has
                // not reached yet.
                Switch(
                    checked = bleEnabled,
                    onCheckedChange = { enabled ->
                        onBleToggled(
                            launcher = permissionLauncher,
                            scope = scope,
                            context = context,
                            pendingBle = pendingBle,
                            snackbarHostState = snackbarHostState,
                            preferences = preferences,
                            controller = controller,
                            enabled = enabled,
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
                        color = if (relayEnabled) NearbyAccent else FlowChatLightColors.textMuted,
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
                            .background(NearbyAccent, CircleShape),
                    )
                    Text(
                        text = " ${stringResource(R.string.nearby_status_on)}",
                        color = NearbyAccent,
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
                statusText = nameInput,
                onNameChange = { name -> nameInput = name },
                onConnect = onConnect,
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
                    title = peerTitleOf(mesh = mesh, peer = peer),
                    subtitle = mesh?.username?.removePrefix("@")?.ifBlank { null },
                    connected = connected,
                    canConnect = connected &&
                        (mesh != null || uiState.sessionEncrypted),
                    onConnect = onConnect,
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
                    title = peerTitleOf(mesh = mesh, peer = null),
                    subtitle = mesh.username.removePrefix("@").ifBlank { null },
                    connected = true,
                    canConnect = true,
                    onConnect = onConnect,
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
                colors = ButtonDefaults.buttonColors(containerColor = NearbyAccent),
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
