/*
 * Shows cache usage and lets the user clear it, either one category or all at once. Five state
 * holders drive the screen: stats, which stays null until the first scan lands, loading, clearing,
 * and the two confirmation holders. Loading starts through reloadStats in a one-time effect.
 * Rendering then reads stats, builds the per-category rows with cacheCategories, and draws a
 * proportional bar and a list. Clear buttons only set a confirmation holder. The dialogs at the
 * end of the composable launch the clear in the screen's coroutine scope, so the work outlives the
 * dialog but is cancelled when the screen leaves composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppCacheManager
import ru.bridelio.flowchat.data.AppCacheStats
import ru.bridelio.flowchat.data.CacheCategoryKind
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatSemantics
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings → Storage and cache: the total from [AppCacheManager.scan], one row per category with
 * its share and a clear action, and "clear all". Each clear asks first, then runs [clearCacheKind]
 * or [clearAllCache], which rescan when done.
 */
@Composable
fun SettingsCacheScreen(snackbarHostState: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<AppCacheStats?>(null) }
    val loading = remember { mutableStateOf(true) }
    val clearing = remember { mutableStateOf(false) }
    // The category waiting for confirmation; confirmAll stands for the whole cache.
    val confirmKind = remember { mutableStateOf<CacheCategoryKind?>(null) }
    val confirmAll = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition and not on each
    // recomposition. reloadStats is handed the loading and stats holders that the UI below reads.
    LaunchedEffect(Unit) {
        reloadStats(scope, loading, context, stats)
    }

    // Read once into a local so the null check below can smart-cast it; the state object itself
    // can't be smart-cast.
    val current = stats.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.settings_cache_hint),
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
            lineHeight = 20.sp,
        )
        // Until the first scan lands, only the hint and a spinner show. return@Column leaves only
        // the Column's lambda, so the dialog code after the Column still composes.
        if (current == null) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = FlowChatLightColors.primary)
            }
            return@Column
        }
        val categories = cacheCategories(current)
        SettingsSectionCard(stringResource(R.string.settings_cache_total)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A total of zero or less shows the empty text instead of a formatted size.
                Text(
                    if (current.totalBytes > 0) {
                        AppCacheManager.formatBytes(current.totalBytes)
                    } else {
                        stringResource(R.string.settings_cache_empty)
                    },
                    color = FlowChatLightColors.textDark,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
                // One bar split by each category's share of the total.
                if (current.totalBytes > 0) {
                    // Row weights split the bar's width in proportion to their values. Because
                    // weights are relative, the boxes fill the whole bar even when the shares sum
                    // to less than 1. Example: a total of 1000 bytes with photos 600, voice 400
                    // and music 0 gives fractions 0.6, 0.4 and 0, so two boxes take 60% and 40% of
                    // the width.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(FlowChatLightColors.border),
                    ) {
                        // Compose rejects a weight of zero or less, so empty categories must be
                        // dropped here rather than drawn as zero-width boxes.
                        categories.filter { it.fraction > 0f }.forEach { cat ->
                            Box(Modifier.weight(cat.fraction).fillMaxHeight().background(cat.color))
                        }
                    }
                }
            }
        }
        SettingsSectionCard(stringResource(R.string.settings_cache_categories)) {
            // Unlike the bar, the list keeps empty categories; their clear buttons are disabled
            // because bytes is 0.
            categories.forEach { cat ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(cat.color))
                    Column(Modifier.weight(1f)) {
                        Text(cat.title, color = FlowChatLightColors.textDark, fontSize = 15.sp, fontFamily = interFontFamily)
                        Text(
                            AppCacheManager.formatBytes(cat.bytes),
                            color = FlowChatLightColors.textMuted,
                            fontSize = 13.sp,
                            fontFamily = interFontFamily,
                        )
                    }
                    // Tapping only records which category is pending; the dialog bound to
                    // confirmKind does the clearing. The button stays disabled while clearing is
                    // set, so no second clear can be started from here during one.
                    TextButton(
                        onClick = { confirmKind.value = cat.kind },
                        enabled = cat.bytes > 0 && !clearing.value,
                    ) { Text(stringResource(R.string.settings_cache_clear_btn)) }
                }
            }
        }
        // Same pattern for the whole cache: it sets confirmAll and is enabled only when something
        // is cached and no clear is running.
        Button(
            onClick = { confirmAll.value = true },
            enabled = current.totalBytes > 0 && !clearing.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = FlowChatSemantics.error),
        ) { Text(stringResource(R.string.settings_cache_clear_all)) }
        // This small spinner covers later reloads and clears. The first load is shown by the full
        // spinner above, because stats is still null at that point.
        if (loading.value || clearing.value) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = FlowChatLightColors.primary)
            }
        }
    }

    // Shows while a category is pending. let captures kind, so confirmKind can be reset to null,
    // which closes the dialog, before the launched clear runs with the captured value.
    confirmKind.value?.let { kind ->
        CacheClearDialog(
            title = stringResource(R.string.settings_cache_clear_title),
            body = stringResource(R.string.settings_cache_clear_category_body),
            onDismiss = { confirmKind.value = null },
            onConfirm = {
                confirmKind.value = null
                scope.launch { clearCacheKind(snackbarHostState, context, clearing, kind, scope, loading, stats) }
            },
        )
    }
    // Confirming closes the dialog first, then launches clearAllCache with the same state holders
    // as the per-category clear.
    if (confirmAll.value) {
        CacheClearDialog(
            title = stringResource(R.string.settings_cache_clear_all_title),
            body = stringResource(R.string.settings_cache_clear_all_body),
            onDismiss = { confirmAll.value = false },
            onConfirm = {
                confirmAll.value = false
                scope.launch { clearAllCache(snackbarHostState, context, clearing, scope, loading, stats) }
            },
        )
    }
}

// The scan's categories (largest first) with their titles, colours and share of the total.
@Composable
private fun cacheCategories(stats: AppCacheStats): List<CacheCategoryUi> =
    stats.categories.map { part ->
        val (title, color) = when (part.kind) {
            // The when is used as an expression, so it must cover every CacheCategoryKind. A new
            // kind won't compile until it is given a title and a colour here.
            CacheCategoryKind.PhotosVideo -> R.string.settings_cache_cat_photos to FlowChatLightColors.primary
            CacheCategoryKind.Voice -> R.string.settings_cache_cat_voice to FlowChatSemantics.success
            CacheCategoryKind.Music -> R.string.settings_cache_cat_music to FlowChatSemantics.warning
            CacheCategoryKind.Messages -> R.string.settings_cache_cat_messages to FlowChatSemantics.error
            CacheCategoryKind.Other -> R.string.settings_cache_cat_other to FlowChatLightColors.textMuted
        }
        // fraction is this part's share of the total as a Float; for example, 250 of 1000 bytes
        // gives 0.25. With a total of 0 it is forced to 0, which keeps 0/0 = NaN out of the bar's
        // weights.
        CacheCategoryUi(
            kind = part.kind,
            title = stringResource(title),
            bytes = part.bytes,
            color = color,
            fraction = if (stats.totalBytes > 0) part.bytes.toFloat() / stats.totalBytes else 0f,
        )
    }

/**
 * Shared confirmation dialog for both clear actions. Tapping outside, pressing back and the cancel
 * button all call onDismiss; only the confirm button calls onConfirm.
 */
@Composable
private fun CacheClearDialog(
    title: String,
    body: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm label uses the error colour, matching the red clear-all button.
                Text(stringResource(R.string.settings_cache_clear_confirm), color = FlowChatSemantics.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
        },
    )
}
