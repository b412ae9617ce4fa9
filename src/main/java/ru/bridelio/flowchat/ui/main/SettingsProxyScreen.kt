/*
 * Edits proxy settings in a local form and saves them in one step. Each field lives in its own
 * remembered state seeded from the stored ProxySettings, and the toggle and text fields change
 * only that local state. Pressing save builds a new ProxySettings, parsing the port from its text,
 * and launches saveProxySettings in a coroutine. That function refuses an enabled proxy whose
 * normalized host is empty; otherwise it hands the settings to the caller and shows a confirmation
 * snackbar.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings → Proxy: the SOCKS5 switch, server, port and credentials. Edits stay in the form until
 * "save", which hands the whole [ProxySettings] to [onProxySettingsChange] (the app stores it and
 * rebuilds its HTTP clients through [ru.bridelio.flowchat.data.FlowChatHttp.configureProxy]).
 */
@Composable
fun SettingsProxyScreen(
    proxySettings: ProxySettings,
    onProxySettingsChange: (ProxySettings) -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // Captured here because saveProxySettings runs in a coroutine outside composition, where
    // stringResource cannot be called, so the snackbar helpers receive the context instead.
    val context = LocalContext.current
    // saveProxySettings suspends, so it needs a coroutine; this scope belongs to the composition
    // and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Keyed on the stored settings, so a saved value coming back resets the form to it.
    val enabled = remember(proxySettings) { mutableStateOf(proxySettings.enabled) }
    val host = remember(proxySettings) { mutableStateOf(proxySettings.host) }
    // The port is edited as text so the field can be empty or partial while typing; it becomes an
    // Int again only on save.
    val port = remember(proxySettings) { mutableStateOf(proxySettings.port.toString()) }
    val username = remember(proxySettings) { mutableStateOf(proxySettings.username) }
    val password = remember(proxySettings) { mutableStateOf(proxySettings.password) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.settings_proxy_hint),
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
            lineHeight = 20.sp,
        )
        // Flipping the switch changes only the form; the stored proxy stays as it was until save.
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_proxy_enable),
            stringResource(R.string.settings_proxy_enable_sub),
            enabled.value,
        ) { enabled.value = it }
        // The card's title and body are emitted straight into this Column, so its 12dp spacing
        // also separates the title from the card.
        SettingsSectionCard(stringResource(R.string.proxy_settings_title)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = host.value,
                    onValueChange = { host.value = it },
                    label = { Text(stringResource(R.string.settings_proxy_host)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Example: pasting "80a80" keeps "8080", and a sixth digit typed after "12345"
                // leaves "12345"; the five-digit cap keeps toIntOrNull within Int range.
                OutlinedTextField(
                    value = port.value,
                    // Digits only; an empty or unparsable port saves as the default.
                    onValueChange = { value -> port.value = value.filter(Char::isDigit).take(5) },
                    label = { Text(stringResource(R.string.settings_proxy_port)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    label = { Text(stringResource(R.string.settings_proxy_username)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only the display is masked; the state holds the text exactly as typed.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(stringResource(R.string.settings_proxy_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // All five form states are read at click time, so whatever is on screen is what gets
        // saved. Because the port field holds at most five digits, only empty text falls back to
        // ProxySettings.DEFAULT_PORT; "1080" becomes 1080.
        Button(
            onClick = {
                val settings = ProxySettings(
                    enabled = enabled.value,
                    host = host.value,
                    port = port.value.toIntOrNull() ?: ProxySettings.DEFAULT_PORT,
                    username = username.value,
                    password = password.value,
                )
                scope.launch { saveProxySettings(settings, onProxySettingsChange, snackbarHostState, context) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.settings_proxy_save)) }
    }
}

/**
 * An enabled proxy needs a server: without one nothing is saved and the "host required" snackbar
 * shows. Otherwise the settings go to [onProxySettingsChange] and the "saved" snackbar confirms.
 */
internal suspend fun saveProxySettings(
    settings: ProxySettings,
    onProxySettingsChange: (ProxySettings) -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    // A disabled proxy is saved even with an empty host, so switching the proxy off never needs a
    // server. The check uses normalizedHost rather than the raw host, the same value the settings
    // list shows for a configured proxy.
    if (settings.enabled && settings.normalizedHost().isEmpty()) {
        showProxyHostRequiredSnackbar(snackbarHostState, context)
        // Returning here leaves onProxySettingsChange uncalled, so the stored settings and the
        // form both keep their current values.
        return
    }
    // The callback comes first, so the saved snackbar appears only after it has returned.
    onProxySettingsChange(settings)
    showProxySavedSnackbar(snackbarHostState, context)
}
