/*
 * Builds the network-map card on the Nearby settings screen from a NearbyUiState snapshot. Ready
 * mesh peers, online users and routes are merged into one peer list, each peer is placed at a
 * pixel position on a circle, and a map from lowercased id to position lets the Canvas draw links
 * by id. Nodes and labels are laid over the Canvas with pixel offsets taken from the same
 * coordinates. Tapping a node passes its id to onSelectPeer; the caller feeds it back as
 * selectedPeerId, which drives the ring highlight and the detail row below.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.transport.ble.NearbyMeshPeerUi
import ru.bridelio.flowchat.transport.ble.NearbyUiState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/*
 * Network map section of the Nearby settings screen: draws the mesh peers as a
 * ring around the local node with the links between them.
 */

private val NearbyAccent = Color(0xFF0D9488)
/**
 * Colour for nodes that are not ready (not one hop away), and for their glyphs.
 */
private val NearbyDimNode = Color(0xFF94A3B8)
private val NearbyMapBg = Color(0xFFF0FDFA)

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
            .border(1.dp, NearbyAccent.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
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
            color = NearbyAccent,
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
                        color = NearbyAccent.copy(alpha = if (touchesLocal) 0.75f else 0.45f),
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
                    .background(NearbyAccent, CircleShape)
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
                            if (node.ready) NearbyAccent.copy(alpha = 0.18f) else NearbyDimNode.copy(alpha = 0.2f),
                            CircleShape,
                        )
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = when {
                                // A selected node gets a full-accent 2dp border; otherwise the
                                // border is 1dp and its colour depends on readiness.
                                selected -> NearbyAccent
                                node.ready -> NearbyAccent.copy(alpha = 0.55f)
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
                        color = if (node.ready) NearbyAccent else NearbyDimNode,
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
                        colors = ButtonDefaults.buttonColors(NearbyAccent),
                    ) { Text(stringResource(R.string.nearby_topology_message)) }
                }
            }
        }
    }
}
