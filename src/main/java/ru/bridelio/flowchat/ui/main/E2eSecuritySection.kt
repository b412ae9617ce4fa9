/*
 * Shows a settings card with the end-to-end encryption policy, this device's name, a peer count
 * and this device's fingerprint. The policy is read as state from AppPreferences and drives the
 * toggle label. Device details come from E2eRuntime in a one-time effect and are kept in local
 * state, so the card first renders placeholders and then refreshes. Tapping the policy label
 * writes the new value to preferences and pushes it into E2eRuntime, and the stored value is also
 * pushed into the runtime whenever the card enters composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatShadows
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings security panel: E2E policy toggle and this device's fingerprint.
 */
@Composable
fun E2eSecuritySection() {
    val context = LocalContext.current
    // Built once per composition entry from the application context, so the preferences object
    // does not hold the hosting activity.
    val preferences = remember { AppPreferences(context.applicationContext) }
    // Until the preference flow emits, the card shows Automatic even if Require is stored.
    val policy by preferences.e2ePolicy.collectAsState(initial = E2ePolicy.Automatic)
    val scope = rememberCoroutineScope()

    // Null means the identity has not loaded yet or is unavailable, and the fingerprint text then
    // shows "…".
    var fingerprint by remember { mutableStateOf<String?>(null) }
    var deviceName by remember { mutableStateOf("") }
    var trustedPeers by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        // Initialization errors are swallowed. If the runtime is still absent, get() yields null,
        // leaving the fingerprint null, the name empty and the count 0.
        runCatching { E2eRuntime.ensure(context.applicationContext) }
        val identity = E2eRuntime.get()?.identity
        fingerprint = identity?.fingerprint()
        deviceName = identity?.displayName.orEmpty()
        // The count is the size of whatever peers.all() returns, with no filtering here.
        trustedPeers = E2eRuntime.get()?.peers?.all()?.size ?: 0
        // This runs once per entry into composition, so it reads the stored policy and pushes
        // that value into the runtime.
        E2eRuntime.setPolicy(preferences.e2ePolicy.first())
    }

    val fingerprintTitle = stringResource(R.string.e2e_fingerprint_title)
    // with(FlowChatShadows) puts the cardShadow extension in scope for this modifier chain.
    val cardBase = with(FlowChatShadows) {
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .cardShadow(RoundedCornerShape(14.dp))
    }

    Column(
        modifier = cardBase
            .clip(RoundedCornerShape(14.dp))
            .background(FlowChatLightColors.surface)
            .border(
                width = 0.5.dp,
                color = FlowChatLightColors.border.copy(alpha = 0.7f),
                shape = RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 14.dp, vertical = 14.dp)
            .semantics { contentDescription = fingerprintTitle }
    ) {
        Text(
            text = stringResource(R.string.e2e_section_title),
            color = FlowChatLightColors.textDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.e2e_conversation_hint),
            color = FlowChatLightColors.textMuted,
            fontSize = 13.sp,
            fontFamily = interFontFamily
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.settings_about_e2e_body),
            color = FlowChatLightColors.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontFamily = interFontFamily
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.e2e_policy_title),
            color = FlowChatLightColors.textDark,
            fontSize = 14.sp,
            fontFamily = interFontFamily
        )
        // Any value other than Require gets the automatic label.
        val policyValue = if (policy == E2ePolicy.Require) {
            stringResource(R.string.e2e_policy_require)
        } else {
            stringResource(R.string.e2e_policy_automatic)
        }
        Text(
            text = policyValue,
            color = FlowChatLightColors.primary,
            fontSize = 13.sp,
            fontFamily = interFontFamily,
            modifier = Modifier
                .padding(top = 4.dp)
                .clickable {
                    // Toggle between the two policies, persist it and apply it at once
                    val next =
                        if (policy == E2ePolicy.Require) {
                            E2ePolicy.Automatic
                        } else {
                            E2ePolicy.Require
                        }
                    // Persistence runs asynchronously in the composable's scope, and the label
                    // only flips once the preference flow emits the new value.
                    scope.launch { preferences.setE2ePolicy(next) }
                    // Applied synchronously so the runtime uses the new policy without waiting for
                    // the write to finish.
                    E2eRuntime.setPolicy(next)
                }
        )
        Spacer(Modifier.height(10.dp))
        val thisDevice = stringResource(R.string.e2e_this_device)
        // For example, a device named Pixel with 3 peers renders as the this-device label, then "
        // · Pixel · 3". A blank name drops the middle part, giving the label followed by " · 3".
        val namePart = if (deviceName.isNotBlank()) " · $deviceName" else ""
        Text(
            text = "$thisDevice$namePart · $trustedPeers",
            color = FlowChatLightColors.textDark,
            fontSize = 14.sp,
            fontFamily = interFontFamily
        )
        Spacer(Modifier.height(8.dp))
        // Shows the ellipsis until the effect loads a fingerprint, and keeps showing it if there
        // is no identity.
        Text(
            text = fingerprint ?: "…",
            color = FlowChatLightColors.textDark,
            fontSize = 12.sp,
            fontFamily = interFontFamily
        )
    }
    // This spacer sits outside the card column, adding 12.dp below the card in the parent layout.
    Spacer(Modifier.height(12.dp))
}
