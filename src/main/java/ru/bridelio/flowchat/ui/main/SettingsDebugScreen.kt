/*
 * Gathers diagnostic values into label/value pairs and shows them in three cards. App rows come
 * from build constants, the passed connection state and a cache size scanned once in an effect.
 * Runtime rows come from Build and the JVM Runtime and are read during composition. The same two
 * lists are joined into text for the clipboard, so the copied values match the ones on screen. The
 * copy itself is synchronous, while the confirmation snackbar is launched in the screen's
 * coroutine scope.
 */
package ru.bridelio.flowchat.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.BuildConfig
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppCacheManager
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings → Debug: app version, WebSocket state and cache size; device and memory; and a tool
 * that copies all of them to the clipboard for support ([showDebugCopiedSnackbar] confirms).
 */
@Composable
fun SettingsDebugScreen(
    connection: WsConnectionState,
    snackbarHostState: SnackbarHostState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cacheSize = remember { mutableStateOf("…") }
    // Scans once on entry. runCatching turns any failure of the scan or the formatting into "—",
    // so a failed scan doesn't leave the row on its "…" placeholder.
    LaunchedEffect(Unit) {
        cacheSize.value = runCatching { AppCacheManager.formatBytes(AppCacheManager.scan(context).totalBytes) }
            .getOrDefault("—")
    }
    // Memory is read during composition, so it only updates when the screen recomposes, for
    // example when cacheSize or connection changes. Integer division truncates: a total of 64 MiB
    // minus 24 MiB free is 41,943,040 bytes, which gives 40.
    val runtime = Runtime.getRuntime()
    val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    val maxMb = runtime.maxMemory() / (1024 * 1024)
    // Labels are localized, so the copied text follows the app language.
    val appRows = listOf(
        stringResource(R.string.settings_debug_version) to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        stringResource(R.string.settings_debug_ws) to connection.name,
        stringResource(R.string.settings_debug_cache) to cacheSize.value,
    )
    val runtimeRows = listOf(
        stringResource(R.string.settings_debug_device) to
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        stringResource(R.string.settings_debug_memory) to
            stringResource(R.string.settings_debug_memory_fmt, usedMb.toString(), maxMb.toString()),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.settings_debug_body),
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
        )
        SettingsSectionCard(stringResource(R.string.settings_debug_section_app)) {
            appRows.forEach { (label, value) -> DebugInfoRow(label, value) }
        }
        SettingsSectionCard(stringResource(R.string.settings_debug_section_runtime)) {
            runtimeRows.forEach { (label, value) -> DebugInfoRow(label, value) }
        }
        SettingsSectionCard(stringResource(R.string.settings_debug_section_tools)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Each pair becomes one "label: value" line. The text holds cacheSize as
                        // it is at the moment of the tap, which can still be "…" if the scan
                        // hasn't finished.
                        copyDebugInfo(context, (appRows + runtimeRows).joinToString("\n") { "${it.first}: ${it.second}" })
                        scope.launch { showDebugCopiedSnackbar(snackbarHostState, context) }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(
                    stringResource(R.string.settings_debug_copy_info),
                    color = FlowChatLightColors.textDark,
                    fontSize = 16.sp,
                    fontFamily = interFontFamily,
                )
                Text(
                    stringResource(R.string.settings_debug_copy_info_sub),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )
            }
        }
    }
}

/**
 * The label takes the remaining width. The value is end-aligned and capped at 220dp, so long
 * values such as the device line wrap instead of squeezing the label.
 */
@Composable
private fun DebugInfoRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = FlowChatLightColors.textDark, fontSize = 15.sp, fontFamily = interFontFamily, modifier = Modifier.weight(1f))
        Text(
            value,
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
            textAlign = TextAlign.End,
            modifier = Modifier.padding(start = 12.dp).widthIn(max = 220.dp),
        )
    }
}

/**
 * Replaces the current primary clip with plain text. The clip label "FlowChat debug" describes the
 * clip and is not part of the pasted text.
 */
private fun copyDebugInfo(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("FlowChat debug", text))
}
