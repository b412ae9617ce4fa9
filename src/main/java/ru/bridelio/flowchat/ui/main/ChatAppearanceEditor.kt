/*
 * Shows a dialog for choosing a chat's bubble theme and wallpaper, and previews both before
 * anything is saved. ChatAppearanceEditor holds each choice in Compose state. It fetches the
 * wallpaper presets once through the given HTTP client and shows a spinner in place of the preset
 * row until they arrive. Picking a gallery image uploads it through onUploadWallpaper and selects
 * the URL that comes back. The save button gets the state holders themselves, not their values, so
 * it reads the latest selection when pressed. StyleCard frames each bubble-theme card.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatWallpaperPreset
import ru.bridelio.flowchat.data.ChatWallpapers
import ru.bridelio.flowchat.ui.components.ChatWallpaperBackground
import ru.bridelio.flowchat.ui.components.SupportChatWallpaper
import ru.bridelio.flowchat.ui.components.rememberGalleryImagePicker
import ru.bridelio.flowchat.ui.theme.ChatThemePreset
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatSemantics
import ru.bridelio.flowchat.ui.theme.chatBubbleColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Hosts the whole editor. onUploadWallpaper runs in a scope tied to this composable, so closing
 * the dialog cancels an upload in flight. It must return the URL to select or throw, and a thrown
 * message is shown as a toast.
 */
@Composable
fun ChatAppearanceEditor(
    chatHash: String,
    currentTheme: String,
    currentWallpaperUrl: String,
    resolveWallpaperOnSave: Boolean,
    httpClient: OkHttpClient,
    onUploadWallpaper: suspend (Uri) -> String,
    onDismiss: () -> Unit,
    onSave: (theme: String, wallpaperUrl: String) -> Unit,
) {
    // Keyed on currentTheme, so a new value from the caller replaces any theme chosen in the
    // dialog. A blank stored theme is handed to fromStorage as null.
    val selectedThemeState = remember(currentTheme) {
        mutableStateOf(ChatThemePreset.fromStorage(currentTheme.ifBlank { null }))
    }
    var selectedTheme by selectedThemeState
    // Keyed on currentWallpaperUrl in the same way, so a new URL from the caller resets the
    // dialog's wallpaper choice.
    val selectedWallpaperState = remember(currentWallpaperUrl) {
        mutableStateOf(currentWallpaperUrl)
    }
    var selectedWallpaperUrl by selectedWallpaperState
    // True while an upload runs. It disables the gallery button and is passed to the save button
    // as a state holder.
    val pickingImageState = remember { mutableStateOf(false) }
    var pickingImage by pickingImageState
    // Starts empty and is filled once by the effect below. It is kept as a holder so
    // WallpaperItemContent and the save button can read it.
    val wallpaperPresetsState = remember { mutableStateOf<List<ChatWallpaperPreset>>(emptyList()) }
    var wallpaperPresets by wallpaperPresetsState
    // Starts true so the spinner shows on the first frame, before the effect has run at all.
    var loadingPresets by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from selectedTheme, so the sample outgoing bubble follows
    // a tapped theme card at once.
    val previewColors = chatBubbleColors(selectedTheme, true)

    // Runs when the dialog enters composition and again only if httpClient changes, and it is
    // cancelled with the dialog. Once the presets arrive, the current selection is mapped through
    // getEffectiveChatBackground against them, which can swap a stored URL for the one that
    // function resolves it to.
    LaunchedEffect(httpClient) {
        loadingPresets = true
        wallpaperPresets = ChatWallpapers.load(httpClient)
        loadingPresets = false
        val normalizedWallpaper = ChatWallpapers.getEffectiveChatBackground(
            selectedWallpaperUrl,
            wallpaperPresets,
        )
        // A result equal to the builtin marker is never applied, so the existing selection is
        // kept. An unchanged result is skipped so no needless state write happens.
        if (normalizedWallpaper != selectedWallpaperUrl && normalizedWallpaper != "flowchat-builtin") {
            selectedWallpaperUrl = normalizedWallpaper
        }
    }

    val context = LocalContext.current
    // Flags the upload before launching it, so the button is disabled from this frame on rather
    // than after the coroutine starts.
    val pickGalleryImage = rememberGalleryImagePicker { uri ->
        pickingImage = true
        scope.launch {
            try {
                // Only a successful upload changes the selection. On failure the previously
                // selected wallpaper stays.
                selectedWallpaperUrl = onUploadWallpaper(uri)
            } catch (e: CancellationException) {
                // Rethrown so cancellation, for example when the dialog closes, ends the coroutine
                // instead of showing up as an error toast.
                throw e
            } catch (e: Exception) {
                // Falls back to toString when the exception has no localized message, so the toast
                // is never empty.
                Toast.makeText(context, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure and cancellation alike, so the gallery button cannot
                // stay disabled after an upload ends.
                pickingImage = false
            }
        }
    }

    // Recomputed only when the selected URL changes. It is handed to WallpaperItemContent along
    // with the state holder.
    val selectedWallpaperKey = remember(selectedWallpaperUrl) {
        ChatWallpapers.wallpaperKey(selectedWallpaperUrl)
    }
    // Tapping outside or pressing back calls onDismiss, the same as Cancel, and every unsaved
    // choice is dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // With resolveWallpaperOnSave the button's URL, resolved against the loaded presets
            // (which may still be empty), is saved; else the picked one as it is. A blank result
            // is saved as "flowchat-default", so onSave never receives an empty wallpaper.
            ChatAppearanceSaveButton(
                onSave = { theme, resolved ->
                    onSave(theme, (if (resolveWallpaperOnSave) resolved else selectedWallpaperUrl).ifBlank { "flowchat-default" })
                },
                selectedTheme = selectedThemeState,
                wallpaperUrl = selectedWallpaperState,
                saving = false,
                presets = wallpaperPresetsState,
                uploading = pickingImageState,
            )()
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = stringResource(R.string.chat_appearance_cancel),
                    color = FlowChatLightColors.primaryDark,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        title = {
            Text(
                text = stringResource(R.string.chat_appearance_title),
                color = FlowChatLightColors.textDark,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A fixed 128dp frame with a dark fill that stays visible wherever no wallpaper is
                // drawn.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(128.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xFF121221)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A blank URL or the builtin marker draws no wallpaper here, so the preview
                    // shows only the dark fill.
                    if (selectedWallpaperUrl.isNotBlank() && selectedWallpaperUrl != "flowchat-builtin") {
                        ChatWallpaperBackground(
                            wallpaperUrl = selectedWallpaperUrl,
                            chatHash = chatHash,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(128.dp),
                        )
                    }
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The sample incoming bubble uses fixed colours. Only the outgoing one
                        // below follows the selected theme.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xEB2A2638))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = "Привет!",
                                color = FlowChatLightColors.textDark,
                                fontSize = 14.sp,
                            )
                        }
                        // Aligned to the end of the column, so the sample outgoing bubble sits on
                        // the right as in a chat.
                        Box(
                            modifier = Modifier
                                .align(Alignment.End)
                                .clip(RoundedCornerShape(14.dp))
                                .background(previewColors.outgoingBrush)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = "Как дела?",
                                color = previewColors.outgoingText,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }

                Text(
                    text = stringResource(R.string.chat_appearance_pick_style),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )

                // The preset row appears only after loading finishes, so the list and keys are
                // never built from the empty starting list.
                if (loadingPresets) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(72.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp))
                    }
                } else {
                    // Read into a local so the item count, the keys and the item content in this
                    // pass all use one list.
                    val presets = wallpaperPresets
                    val itemContent = WallpaperItemContent(presets, selectedWallpaperKey, selectedWallpaperState)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Items are keyed by preset id. LazyRow requires distinct keys, so two
                        // presets sharing an id would throw here.
                        items(presets.size, key = WallpaperPresetKeyLookup({ it.id }, presets)) { index ->
                            itemContent(this, index)
                        }
                    }
                }

                Text(
                    text = stringResource(R.string.chat_appearance_bubble_color),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One card per ChatThemePreset entry. Tapping a card changes only local state,
                    // and nothing is saved until the save button is pressed.
                    items(ChatThemePreset.entries) { theme ->
                        StyleCard(
                            title = theme.label,
                            selected = selectedTheme == theme,
                            onSelect = { selectedTheme = theme },
                            modifier = Modifier.width(72.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(54.dp)
                                    .background(theme.brush),
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Disabled while an upload runs, so this button can start only one upload at a
                    // time.
                    TextButton(
                        onClick = { pickGalleryImage() },
                        modifier = Modifier.weight(1f),
                        enabled = !pickingImage,
                    ) {
                        if (pickingImage) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            if (pickingImage) {
                                stringResource(R.string.chat_appearance_uploading)
                            } else {
                                stringResource(R.string.chat_appearance_pick_image)
                            },
                            color = FlowChatLightColors.primaryDark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // With presets loaded, this resolves the first preset's URL through
                    // getEffectiveChatBackground. With none loaded it passes null. It stays
                    // enabled during an upload, so an upload that finishes later replaces the
                    // reset choice.
                    TextButton(
                        onClick = {
                            selectedWallpaperUrl = ChatWallpapers.getEffectiveChatBackground(
                                wallpaperPresets.firstOrNull()?.url,
                                wallpaperPresets,
                            )
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            stringResource(R.string.chat_appearance_reset),
                            color = FlowChatSemantics.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        },
    )
}

/** The label of the editor's save button. */
@Composable
internal fun saveLabel() {
    Text(text = stringResource(R.string.chat_appearance_save), fontWeight = FontWeight.Bold)
}

/** A preset's picture in its card: the builtin one drawn, the others' thumbnails loaded. */
@Composable
internal fun WallpaperPreviewContent(preset: ChatWallpaperPreset) {
    // The builtin preset is drawn locally at the card's 72dp height and loads no image.
    if (preset.url == ChatWallpapers.BUILTIN_FALLBACK) {
        SupportChatWallpaper(modifier = Modifier.fillMaxWidth().height(72.dp))
    } else {
        // WallpaperPresetThumbnail returns a composable that is invoked here straight away.
        WallpaperPresetThumbnail(preset)()
    }
}

/**
 * A selectable card that puts the caller's content above a one-line title and frames it more
 * strongly when selected. The caller sets the width through modifier, and the theme row passes
 * 72dp.
 */
@Composable
internal fun StyleCard(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The selected card gets the full primary colour. The others get the same colour at 16% alpha,
    // so they stay outlined but faint.
    val borderColor = if (selected) {
        FlowChatLightColors.primary
    } else {
        FlowChatLightColors.primary.copy(alpha = 0.16f)
    }
    // Clipping comes before clickable so the touch ripple stays inside the rounded corners. The
    // border uses the same 16dp shape and is 2dp when selected, 1dp otherwise.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .border(if (selected) 2.dp else 1.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(onClick = onSelect),
    ) {
        content()
        // The title is held to one line and ellipsized, so long labels cannot change the card's
        // height.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
