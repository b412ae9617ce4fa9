/*
 * Builds the settings screens for notifications, calls and the double-tap reaction as Compose UI.
 * The notification screen and the reaction section hold no state of their own: they show the
 * values the caller passes in and report each change through callbacks. The calls screen reads the
 * noise-suppression flag from AppPreferences. It writes a new value both to the in-memory
 * AudioProcessingPrefs and, through a coroutine, to storage. The microphone test records on an IO
 * thread, then feeds a peak level from 0 to 1 into a float state that the progress bar reads.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AudioProcessingPrefs
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun SettingsNotificationsScreen(
    notifyMessages: Boolean,
    onNotifyMessagesChange: (Boolean) -> Unit,
    notifyCalls: Boolean,
    onNotifyCallsChange: (Boolean) -> Unit,
    ringtoneEnabled: Boolean,
    onRingtoneChange: (Boolean) -> Unit
) {
    // The context is captured during composition because the button's onClick lambda needs it
    // later to build and start the battery-settings intent.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_notify_messages),
            stringResource(R.string.settings_notify_messages_sub),
            notifyMessages, onNotifyMessagesChange
        )
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_notify_calls),
            stringResource(R.string.settings_notify_calls_sub),
            notifyCalls, onNotifyCallsChange
        )
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_call_ringtone),
            stringResource(R.string.settings_call_ringtone_sub),
            ringtoneEnabled, onRingtoneChange
        )
        // Battery optimization hint
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(FlowChatLightColors.surface).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                stringResource(R.string.settings_battery_hint_title),
                color = FlowChatLightColors.textDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            Text(
                stringResource(R.string.settings_battery_hint_sub),
                color = FlowChatLightColors.textMuted, fontSize = 14.sp, fontFamily = interFontFamily
            )
            // runCatching swallows any exception from startActivity, such as
            // ActivityNotFoundException when nothing handles this action, so the tap does nothing
            // instead of crashing.
            Button(
                onClick = {
                    runCatching {
                        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        // The package: URI names this app, so the system request concerns this
                        // app.
                        intent.data = Uri.parse("package:${context.packageName}")
                        // NEW_TASK lets the activity start even when the context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.settings_battery_open)) }
        }
    }
}

@Composable
fun SettingsCallsScreen() {
    val context = LocalContext.current
    // remember keeps a single AppPreferences instance across recompositions instead of creating
    // one on each pass.
    val prefs = remember { AppPreferences(context) }
    // The toggle shows true until the flow emits the stored value.
    val noiseSuppressionEnabled by prefs.noiseSuppressionEnabled.collectAsState(initial = true)
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            stringResource(R.string.settings_mic_screen_hint),
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
            lineHeight = 20.sp
        )
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_noise_suppression),
            stringResource(R.string.settings_noise_suppression_sub),
            noiseSuppressionEnabled
        ) {
            // The in-memory flag is set synchronously, before the suspend save is launched, so a
            // microphone test started right afterwards already picks the matching audio source.
            AudioProcessingPrefs.noiseSuppressionEnabled = it
            scope.launch { prefs.setNoiseSuppressionEnabled(it) }
        }
        SettingsMicTestSection()
    }
}

/**
 * The testing state drives the recording effect, and level holds the most recent peak in the range
 * 0 to 1 for the progress bar.
 */
@Composable private fun SettingsMicTestSection() {
    var testing by remember { mutableStateOf(false) }
    val level = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // The effect is keyed on testing, so each flip cancels the previous coroutine, whose finally
    // block stops and releases the recorder, and then starts a new run. When testing is false, the
    // run only resets the bar to zero.
    LaunchedEffect(testing) {
        if (!testing) {
            level.floatValue = 0f
            return@LaunchedEffect
        }
        // AudioRecord.read blocks, so the capture loop runs on the IO dispatcher and not on the
        // main thread.
        withContext(Dispatchers.IO) {
            val sampleRate = 16000
            val channel = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            // getMinBufferSize can return a negative error code. The floor of 3200 bytes holds
            // 1600 16-bit samples, which is 100 ms at 16 kHz and matches the read buffer below.
            val minBuf = AudioRecord.getMinBufferSize(sampleRate, channel, encoding).coerceAtLeast(3200)
            // The source is chosen once per run, so switching noise suppression during a test
            // takes effect only after the test is restarted.
            val source = if (AudioProcessingPrefs.noiseSuppressionEnabled)
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else
                MediaRecorder.AudioSource.MIC
            val ar = AudioRecord(source, sampleRate, channel, encoding, minBuf)
            // When initialization fails, setting testing to false re-keys the effect, which resets
            // the level and relabels the button as start.
            if (ar.state != AudioRecord.STATE_INITIALIZED) {
                testing = false
                ar.release()
                return@withContext
            }
            ar.startRecording()
            try {
                val buf = ShortArray(1600)
                // The loop ends when the user stops the test or when the coroutine is cancelled,
                // for example when the section leaves composition.
                while (testing && isActive) {
                    val read = ar.read(buf, 0, buf.size)
                    if (read > 0) {
                        var maxAbs = 0
                        for (i in 0 until read) {
                            val s = abs(buf[i].toInt())
                            if (s > maxAbs) maxAbs = s
                        }
                        // A largest absolute sample of 16384 gives 0.5. Short.MIN_VALUE gives an
                        // absolute value of 32768 and so a peak of exactly 1.0, and coerceIn keeps
                        // the value inside the progress range.
                        val peak = maxAbs / 32768f
                        level.floatValue = peak.coerceIn(0f, 1f)
                    }
                    // The 80 ms pause throttles UI updates and gives cancellation a point to take
                    // effect between blocking reads.
                    delay(80)
                }
            } finally {
                // stop is wrapped because it throws IllegalStateException when the recorder is not
                // recording. release runs on every exit path.
                runCatching { ar.stop() }
                ar.release()
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FlowChatLightColors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            stringResource(R.string.settings_mic_test),
            color = FlowChatLightColors.textDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )
        Text(
            stringResource(R.string.settings_mic_test_sub),
            color = FlowChatLightColors.textMuted, fontSize = 13.sp, fontFamily = interFontFamily
        )
        // The progress lambda reads the float state when the bar draws, so level changes redraw
        // the bar without recomposing the whole section.
        LinearProgressIndicator(
            progress = { level.floatValue },
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
            color = FlowChatLightColors.primary
        )
        Button(
            onClick = { testing = !testing },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(if (testing) R.string.settings_mic_test_stop else R.string.settings_mic_test_start)) }
    }
}

/**
 * Shows the reaction toggle. The emoji picker appears only while enabled is true, and the chosen
 * emoji is passed back to the caller, not stored here.
 */
@Composable
fun SettingsDoubleTapReactionSection(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    emoji: String,
    onEmojiChange: (String) -> Unit
) {
    // The choices are a fixed list. The current emoji is highlighted by string equality, so a
    // value that is not in the list leaves every option unhighlighted.
    val options = listOf("❤️", "👍", "🔥", "😂", "😮", "👏")
    SettingsToggleSectionPublic(
        stringResource(R.string.settings_double_tap_reaction),
        stringResource(R.string.settings_double_tap_reaction_sub),
        enabled, onEnabledChange
    )
    if (enabled) {
        Text(
            stringResource(R.string.settings_double_tap_emoji),
            color = FlowChatLightColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
            modifier = Modifier.padding(top = 4.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each option's modifiers apply clip and background before clickable and padding, so
            // the tinted, tappable area includes the 10 dp padding around the glyph.
            options.forEach { e ->
                Text(
                    e,
                    fontSize = 28.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (e == emoji) FlowChatLightColors.primary.copy(0.15f) else FlowChatLightColors.surface)
                        .clickable { onEmojiChange(e) }
                        .padding(10.dp)
                )
            }
        }
    }
}
