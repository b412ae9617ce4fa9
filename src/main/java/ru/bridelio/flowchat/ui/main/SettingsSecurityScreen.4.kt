package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatShadows
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun SettingsPremiumScreen(
    repository: SecurityRepository,
    yandexOAuthRepository: YandexOAuthRepository,
    snackbarHostState: SnackbarHostState
) {
    // The factory runs only when no SecurityViewModel exists yet for the current owner. After
    // that, the existing instance is reused with the repositories it was created with.
    val vm: SecurityViewModel = viewModel(
        factory = SecurityViewModel.Factory(repository, yandexOAuthRepository)
    )
    val state by vm.state.collectAsState()
    // Plain remember, not rememberSaveable, so the draft and the open dialog are lost on
    // configuration change.
    var emojiDraft by remember { mutableStateOf("") }
    var emojiDialog by remember { mutableStateOf(false) }

    // Keyed on the message, so a new value restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed, and only then is the message cleared. Clearing sets it to null, which
    // reruns the effect and exits early. If the message changes while one is showing, that run is
    // cancelled before it clears anything.
    LaunchedEffect(state.snackbar) {
        val msg = state.snackbar ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        vm.clearSnackbar()
    }

    if (emojiDialog) {
        AlertDialog(
            onDismissRequest = { emojiDialog = false },
            title = { Text("Свой эмодзи-статус") },
            text = {
                Column {
                    Text(
                        text = "Будет показан рядом с именем вместо галочки. Введите один эмодзи (можно через клавиатуру с эмодзи-панелью).",
                        color = FlowChatLightColors.textMuted,
                        fontSize = 14.sp,
                        fontFamily = interFontFamily
                    )
                    OutlinedTextField(
                        value = emojiDraft,
                        onValueChange = { emojiDraft = it.take(8) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val e = emojiDraft.trim()
                        if (e.isNotEmpty()) {
                            // Only a non-blank trimmed value is saved. The button is also disabled
                            // for blank input, so a whitespace-only draft can never reach the view
                            // model.
                            emojiDialog = false
                            vm.choosePremiumBadgeStyle("emoji", e)
                        }
                    },
                    enabled = emojiDraft.trim().isNotEmpty()
                ) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { emojiDialog = false }) { Text("Отмена") }
            }
        )
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (state.loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = FlowChatLightColors.primary
                )
            }
            // While loading, only the spinner is composed. The card and the badge options are
            // skipped entirely.
            return@Box
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Column(
                modifier = with(FlowChatShadows) {
                    // clip comes before background, so the fill gets rounded corners. The border
                    // is drawn with the same 14dp shape on top.
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp)
                        .cardShadow(RoundedCornerShape(14.dp))
                        .clip(RoundedCornerShape(14.dp))
                        .background(FlowChatLightColors.surface)
                        .border(
                            0.5.dp,
                            FlowChatLightColors.border.copy(alpha = 0.7f),
                            RoundedCornerShape(14.dp)
                        )
                        .padding(14.dp)
                }
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.WorkspacePremium,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = FlowChatLightColors.primary
                    )
                    Column {
                        Text(
                            text = "The FlowChat X",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = interFontFamily
                        )
                        Text(
                            text = "Покупка скоро. Сейчас подписку выдаёт администрация.",
                            color = FlowChatLightColors.textMuted,
                            fontSize = 13.sp,
                            fontFamily = interFontFamily
                        )
                    }
                }
            }

            // Badge options are shown only to premium users. Everyone else sees just the info
            // card.
            if (state.isPremium) {
                Text(
                    text = "Значок рядом с именем",
                    modifier = Modifier.padding(start = 8.dp, top = 20.dp, bottom = 6.dp),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily
                )
                Column(
                    modifier = with(FlowChatShadows) {
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp)
                            .cardShadow(RoundedCornerShape(14.dp))
                            .clip(RoundedCornerShape(14.dp))
                            .background(FlowChatLightColors.surface)
                            .border(
                                0.5.dp,
                                FlowChatLightColors.border.copy(alpha = 0.7f),
                                RoundedCornerShape(14.dp)
                            )
                    }
                ) {
                    PremiumBadgeStyleRow(
                        icon = {
                            Icon(
                                Icons.Filled.Verified,
                                contentDescription = null,
                                tint = FlowChatLightColors.primary
                            )
                        },
                        title = "Галочка",
                        selected = state.premiumBadgeStyle == "check",
                        editable = false,
                        onClick = { vm.choosePremiumBadgeStyle("check") }
                    )
                    PremiumBadgeStyleRow(
                        icon = {
                            Icon(
                                Icons.Outlined.EmojiEmotions,
                                contentDescription = null,
                                tint = FlowChatLightColors.primary
                            )
                        },
                        title = "Свой эмодзи-статус",
                        selected = state.premiumBadgeStyle == "emoji",
                        editable = true,
                        subtitle = state.premiumBadgeEmoji.takeIf { it.isNotBlank() },
                        onClick = {
                            emojiDraft = state.premiumBadgeEmoji
                            emojiDialog = true
                        }
                    )
                    PremiumBadgeStyleRow(
                        icon = {
                            Icon(
                                Icons.Filled.VisibilityOff,
                                contentDescription = null,
                                tint = FlowChatLightColors.textDark
                            )
                        },
                        title = "Скрыть значок",
                        selected = state.premiumBadgeStyle == "none",
                        editable = true,
                        onClick = { vm.choosePremiumBadgeStyle("none") }
                    )
                }
            }
        }
    }
}

@Composable
fun SettingsDivider() {
    // A 0.5dp line inset 12dp on each side, using the card border colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .height(0.5.dp)
            .background(FlowChatLightColors.border.copy(alpha = 0.7f))
    )
}

@Composable
fun SettingsSwitchRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    // The outer 2dp vertical padding sits outside the clickable area. The inner 10dp is inside it,
    // so the whole padded row toggles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (enabled) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontFamily = interFontFamily,
            color = if (enabled) FlowChatLightColors.textDark else FlowChatLightColors.textMuted
        )
        // The Switch handles its own taps with the same callback, so the row and the switch both
        // flip the value. Both are inert when disabled.
        Switch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
    }
}

@Composable
fun InfoLink(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip is applied before clickable, so the ripple follows the rounded 10dp shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = FlowChatLightColors.primary,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )
    }
}

@Composable
private fun PremiumBadgeStyleRow(
    icon: @Composable () -> Unit,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    editable: Boolean,
    subtitle: String? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        icon()
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontFamily = interFontFamily
        )
        // The radio shares the row's onClick. Tapping it does the same thing as tapping the row,
        // so for the emoji row it opens the dialog.
        RadioButton(selected = selected, onClick = onClick)
    }
    // A subtitle is shown only when editable is true and subtitle is non-null. The "check" row
    // never shows one, and "none" passes none.
    if (editable) {
        subtitle?.let { emoji ->
            Text(
                text = "Текущий: $emoji",
                modifier = Modifier.padding(start = 62.dp, end = 12.dp, bottom = 10.dp),
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily
            )
        }
    }
    // A divider follows every row, including the last one in the card.
    SettingsDivider()
}
