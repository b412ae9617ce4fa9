package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings → Appearance: the app theme (light, dark, AMOLED), the tab bar labels, reduced motion
 * and the feed wallpaper. Stateless: each change goes to its callback.
 */
@Composable
fun SettingsAppearanceScreen(
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    toolbarLabelsVisible: Boolean,
    onToolbarLabelsChange: (Boolean) -> Unit,
    reducedMotionEnabled: Boolean,
    onReducedMotionChange: (Boolean) -> Unit,
    feedWallpaperEnabled: Boolean,
    onFeedWallpaperChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsSectionCard(stringResource(R.string.settings_theme_section)) {
            AppThemeMode.entries.forEach { mode ->
                PrivacyChoice(
                    label = stringResource(
                        when (mode) {
                            AppThemeMode.LIGHT -> R.string.settings_theme_light
                            AppThemeMode.DARK -> R.string.settings_theme_dark
                            AppThemeMode.AMOLED -> R.string.settings_theme_amoled
                        }
                    ),
                    selected = mode == themeMode,
                    onSelect = { onThemeModeChange(mode) },
                )
            }
        }
        // The labels switch has a title only, so it is a card like SettingsToggleSectionPublic
        // without the explanation line.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(FlowChatLightColors.surface)
                .clickable { onToolbarLabelsChange(!toolbarLabelsVisible) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.settings_toolbar_labels),
                color = FlowChatLightColors.textDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                modifier = Modifier.weight(1f),
            )
            Switch(checked = toolbarLabelsVisible, onCheckedChange = onToolbarLabelsChange)
        }
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_reduced_motion),
            stringResource(R.string.settings_reduced_motion_sub),
            reducedMotionEnabled, onReducedMotionChange
        )
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_feed_wallpaper),
            stringResource(R.string.settings_feed_wallpaper_sub),
            feedWallpaperEnabled, onFeedWallpaperChange
        )
    }
}

/**
 * Settings → Chats: the chat colour preset, the default wallpaper (picked in
 * [ChatAppearanceEditor], which saves preset and wallpaper together), message text size, the
 * background stars, compact alignment and the double-tap reaction.
 */
@Composable
fun SettingsChatsScreen(
    chatThemePreset: ChatThemePreset,
    onChatThemePresetChange: (ChatThemePreset) -> Unit,
    defaultChatWallpaperUrl: String,
    onDefaultChatWallpaperChange: (String) -> Unit,
    httpClient: OkHttpClient,
    onUploadWallpaper: suspend (Uri) -> String,
    chatMessageTextScale: Float,
    onChatMessageTextScaleChange: (Float) -> Unit,
    chatStarsEnabled: Boolean,
    onChatStarsChange: (Boolean) -> Unit,
    chatCompactAlign: Boolean,
    onChatCompactAlignChange: (Boolean) -> Unit,
    doubleTapReactionEnabled: Boolean,
    onDoubleTapReactionEnabledChange: (Boolean) -> Unit,
    doubleTapReactionEmoji: String,
    onDoubleTapReactionEmojiChange: (String) -> Unit,
) {
    val presets = ChatThemePreset.entries
    // A swatch tap writes here; the stored preset follows, and a new stored value resets it.
    val selectedTheme = remember(chatThemePreset) { mutableStateOf(chatThemePreset) }
    LaunchedEffect(selectedTheme.value) {
        if (selectedTheme.value != chatThemePreset) onChatThemePresetChange(selectedTheme.value)
    }
    val swatch = remember(presets, selectedTheme) { ThemePresetSwatch(presets, selectedTheme) }
    // The slider moves freely and the scale is stored when the drag ends.
    val textScale = remember(chatMessageTextScale) { mutableFloatStateOf(chatMessageTextScale) }
    val showWallpaperEditor = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsSectionCard(stringResource(R.string.settings_chats_theme_title)) {
            Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(R.string.settings_chats_theme_hint),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 14.sp,
                    fontFamily = interFontFamily,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        count = presets.size,
                        key = ThemePresetKeyLookup({ it.storageKey }, presets),
                        contentType = ThemePresetContentTypeLookup(ThemePresetsDefaultContentType, presets),
                    ) { index -> swatch(this, index) }
                }
                Text(
                    selectedTheme.value.label,
                    color = FlowChatLightColors.textDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = interFontFamily,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
        SettingsSectionCard(stringResource(R.string.settings_default_wallpaper)) {
            Text(
                stringResource(R.string.settings_default_wallpaper_sub),
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontFamily = interFontFamily,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showWallpaperEditor.value = true }
                    .padding(16.dp),
            )
        }
        SettingsSectionCard(stringResource(R.string.settings_message_text_size)) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.settings_message_text_size_sub),
                        color = FlowChatLightColors.textMuted,
                        fontSize = 14.sp,
                        fontFamily = interFontFamily,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${(textScale.floatValue * 100).roundToInt()}%",
                        color = FlowChatLightColors.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = interFontFamily,
                    )
                }
                // The range is the one AppPreferences clamps the stored scale to.
                Slider(
                    value = textScale.floatValue,
                    onValueChange = { textScale.floatValue = it },
                    valueRange = 0.75f..1.45f,
                    onValueChangeFinished = { onChatMessageTextScaleChange(textScale.floatValue) },
                )
            }
        }
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_chat_stars),
            stringResource(R.string.settings_chat_stars_sub),
            chatStarsEnabled, onChatStarsChange
        )
        SettingsToggleSectionPublic(
            stringResource(R.string.settings_chat_compact_align),
            stringResource(R.string.settings_chat_compact_align_sub),
            chatCompactAlign, onChatCompactAlignChange
        )
        SettingsDoubleTapReactionSection(
            doubleTapReactionEnabled, onDoubleTapReactionEnabledChange,
            doubleTapReactionEmoji, onDoubleTapReactionEmojiChange
        )
    }

    if (showWallpaperEditor.value) {
        ChatAppearanceEditor(
            chatHash = "",
            currentTheme = chatThemePreset.storageKey,
            currentWallpaperUrl = defaultChatWallpaperUrl,
            resolveWallpaperOnSave = true,
            httpClient = httpClient,
            onUploadWallpaper = onUploadWallpaper,
            onDismiss = { showWallpaperEditor.value = false },
            onSave = { theme, wallpaperUrl ->
                showWallpaperEditor.value = false
                onChatThemePresetChange(ChatThemePreset.fromStorage(theme))
                onDefaultChatWallpaperChange(wallpaperUrl)
            },
        )
    }
}
