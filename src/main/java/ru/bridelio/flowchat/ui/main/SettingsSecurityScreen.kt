/*
 * Builds the account security and premium settings pages in Jetpack Compose, along with the card
 * rows they are made from. SettingsSecurityScreen reads two view models, one for account security
 * and one for the session list, and collects their state flows. It turns one-shot fields such as
 * snackbar messages, the OAuth authorize URL and the logout flag into side effects that pass the
 * value on and then tell the view model it was consumed. SettingsPremiumScreen reuses the security
 * view model to pick the badge shown beside the user's name, and keeps a local dialog for entering
 * an emoji. User actions go back only through view model methods and navigation callbacks; the row
 * composables only draw what they are given and report taps.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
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
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionsRepository
import ru.bridelio.flowchat.data.UserSessionDto
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.SecureScreenEffect
import ru.bridelio.flowchat.ui.login.openYandexOAuthInBrowser
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatShadows
import ru.bridelio.flowchat.ui.theme.interFontFamily

// Card with the user's active sessions: loading, error and empty states,
// the session list and the button that revokes all other sessions.
@Composable
private fun ActiveSessionsSection(
    state: SessionsUiState,
    onRevoke: (Int) -> Unit,
    onRevokeOthers: () -> Unit,
    onRetry: () -> Unit,
) {
    // One shape instance serves the shadow, the clip and the border, so all three follow the same
    // 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier =
            with(FlowChatShadows) {
                // cardShadow comes before clip, so whatever it draws sits outside the clip; the
                // clip affects only the modifiers and content that follow it.
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .cardShadow(shape)
            }
                .clip(shape)
                .background(FlowChatLightColors.surface)
                .border(
                    0.5.dp,
                    FlowChatLightColors.border.copy(alpha = 0.7f),
                    shape,
                )
                .padding(vertical = 8.dp),
    ) {
        // The branches are tested in order. A loading flag hides any error or list, and an error
        // hides the list even when sessions are still held. The list branch runs only when loading
        // is done, there is no error and at least one session is present.
        when {
            state.loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = FlowChatLightColors.primary,
                    )
                }
            }
            // The error text is shown as is, with a retry button below it. The security screen
            // wires that button to the sessions view model's refresh.
            state.error != null -> {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                    Text(
                        text = state.error,
                        color = FlowChatLightColors.primary,
                        fontSize = 14.sp,
                    )
                    TextButton(onClick = onRetry) {
                        Text(
                            text = stringResource(R.string.settings_sessions_retry),
                            color = FlowChatLightColors.primary,
                        )
                    }
                }
            }
            // This branch is reached only when loading finished without an error and the list came
            // back empty. No revoke-others button is drawn in this case.
            state.sessions.isEmpty() -> {
                Text(
                    text = stringResource(R.string.settings_sessions_empty),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 14.sp,
                    fontFamily = interFontFamily,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                )
            }
            else -> {
                // isNotFirst is false only for the first row, so a single session gives false for
                // its only row.
                state.sessions.forEachIndexed { index, dto ->
                    val isNotFirst = index > 0
                    // The per-row lambda is remembered against the session and the callback.
                    // SessionRow therefore gets the same instance across recompositions while
                    // neither changes, and each row passes its own dto.id up. Example: sessions
                    // with ids 7 and 9 yield two lambdas that call onRevoke(7) and onRevoke(9).
                    val onRevokeRow =
                        remember(dto, onRevoke) {
                            { onRevoke(dto.id) }
                        }
                    // revokingId holds a single id, so at most one row shows its spinner at a
                    // time. The matching row is disabled while the other rows stay tappable.
                    SessionRow(
                        dto = dto,
                        revoking = state.revokingId == dto.id,
                        onRevoke = onRevokeRow,
                        showDivider = isNotFirst,
                    )
                }
                // This divider separates the last session row from the revoke-others button. The
                // rows themselves only draw a divider above, never below.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = FlowChatLightColors.border.copy(alpha = 0.88f),
                    thickness = 1.dp,
                )
                // Only enabled when there is at least one session other than the current one
                TextButton(
                    onClick = onRevokeOthers,
                    enabled = !state.revokingOthers && state.sessions.any { !it.current },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    // While revokingOthers is true the button is disabled and its label becomes a
                    // small spinner, so a second bulk request cannot start from here.
                    if (state.revokingOthers) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.settings_sessions_revoke_others),
                            color = FlowChatLightColors.primary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Read-only card row: an optional divider above, an icon box, a title with a muted subtitle, and a
 * value in the primary color at the end. Nothing in it is clickable; the security screen uses it
 * for the masked email.
 */
@Composable
private fun SettingsInfoRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    value: String,
    showDivider: Boolean,
) {
    // The divider is drawn above the row, not below. Whether a card starts with a line therefore
    // depends on the flag passed to its first row.
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox { icon() }
        // weight(1f) gives the text column all the space the icon and the value leave, which
        // pushes the value to the end edge.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = title,
                fontFamily = interFontFamily,
                fontSize = 16.sp,
                color = FlowChatLightColors.textDark,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 4.dp),
                fontFamily = interFontFamily,
                fontSize = 13.sp,
                color = FlowChatLightColors.textMuted,
            )
        }
        Text(
            text = value,
            fontFamily = interFontFamily,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = FlowChatLightColors.primary,
        )
    }
}

// A row composable that draws an optional divider, an icon box, a title with a muted subtitle,
// and a text action button.

@Composable
private fun SettingsActionRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    actionLabel: String,
    onClick: () -> Unit,
    showDivider: Boolean,
    enabled: Boolean = true,
) {
    // As in the other card rows, the divider is drawn above, so each row owns the line between
    // itself and the row before it.
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox { icon() }
        Column(Modifier.weight(1f)) {
            Text(title, color = FlowChatLightColors.textDark, fontSize = 16.sp, fontFamily = interFontFamily)
            Text(
                subtitle,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Only this button reacts to taps; the rest of the row is not clickable. enabled defaults
        // to true, and the Yandex row turns it off while linking is in progress.
        TextButton(onClick = onClick, enabled = enabled) {
            Text(actionLabel, color = FlowChatLightColors.primary)
        }
    }
}

/**
 * Premium page: an info card about the subscription and, for premium users only, a choice of badge
 * style. It gets SecurityViewModel through the same factory as the security screen and reads
 * isPremium, the badge style and the emoji from its state. The emoji draft and the dialog's
 * visibility live only in this composition.
 */
@Composable
fun SettingsPremiumScreen(
    repository: SecurityRepository,
    yandexOAuthRepository: YandexOAuthRepository,
    snackbarHostState: SnackbarHostState
) {
    // viewModel() returns the instance the current ViewModelStoreOwner already holds, if there is
    // one. The factory therefore runs only the first time, and repositories passed on later calls
    // are not used for that owner.
    val vm: SecurityViewModel = viewModel(
        factory = SecurityViewModel.Factory(repository, yandexOAuthRepository)
    )
    val state by vm.state.collectAsState()
    // Holds the text typed into the emoji dialog. It is seeded from the saved emoji when the
    // dialog opens, and it is discarded on cancel, because only Save sends it to the view model.
    var emojiDraft by remember { mutableStateOf("") }
    var emojiDialog by remember { mutableStateOf(false) }

    // The effect is keyed on the message, so each new non-null value relaunches it. showSnackbar
    // suspends until the snackbar is dismissed, and then the message is cleared so the same text
    // can be shown again later. If a message is replaced while one is showing, the running effect
    // is cancelled, which also dismisses the old snackbar.
    LaunchedEffect(state.snackbar) {
        val msg = state.snackbar ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        vm.clearSnackbar()
    }

    // The dialog is drawn over the page whenever emojiDialog is true. Tapping outside or pressing
    // Cancel only hides it and leaves the saved badge untouched.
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
                    // take(8) caps the draft at 8 UTF-16 chars, not 8 emoji. One flag emoji takes
                    // 4 chars, so two fit, and a longer paste is cut to its first 8 chars.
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
                            // The dialog closes first, and then the style switches to emoji with
                            // the trimmed text, so spaces around the emoji are dropped. A blank
                            // draft does nothing here, and the button is also disabled for it.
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
            // return@Box ends the Box content early. While loading, only the centered spinner is
            // drawn and the cards below are skipped.
            return@Box
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The modifier chain is built inside with(FlowChatShadows) so that cardShadow is in
            // scope as an extension. The final padding(14.dp) comes last, so it pads the content
            // inside the border.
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

            // The badge section is shown only to premium users; for everyone else the page ends
            // after the info card.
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
                    // Picking the check mark calls the view model at once with no emoji argument.
                    // This row is marked not editable, so it never shows a current-emoji line.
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
                    // Tapping this row does not switch the style by itself. It copies the saved
                    // emoji into the draft and opens the dialog, and the style becomes emoji only
                    // when Save is pressed. The subtitle is the saved emoji, or null when that is
                    // blank, which hides the current-emoji line.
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
                    // This row is editable but gets no subtitle, so no extra line appears under
                    // it. A tap selects none at once.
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

/**
 * Thin 0.5dp line inset by 12dp on each side, drawn as a filled Box. PremiumBadgeStyleRow puts one
 * after each of its rows.
 */
@Composable
fun SettingsDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .height(0.5.dp)
            .background(FlowChatLightColors.border.copy(alpha = 0.7f))
    )
}

/**
 * Public switch row that takes an ImageVector; the security card uses the private overload below,
 * which takes a composable icon and a subtitle. Here the whole row toggles: a tap calls
 * onCheckedChange with the opposite of checked, the same value the Switch itself would report.
 */
@Composable
fun SettingsSwitchRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    // The first padding lies outside clickable, so its 2dp vertical margin is not part of the tap
    // area or the ripple. The 10dp padding after clickable lies inside it and enlarges the target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // When disabled, the icon and label switch to the muted color, and both the row and the
        // Switch ignore taps.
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
        Switch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Text link drawn as a rounded tappable chip. The clip comes before clickable so the ripple
 * follows the 10dp corners, and the padding after clickable widens the tap area around the text.
 */
@Composable
fun InfoLink(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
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

/**
 * Radio option for the premium badge. The row and the RadioButton share onClick, so a tap on
 * either behaves the same. A SettingsDivider always follows, including after the last option.
 */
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
        // The icon is called directly with no box around it, unlike the card rows, which wrap
        // icons in SettingsListIconBox.
        icon()
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontFamily = interFontFamily
        )
        RadioButton(selected = selected, onClick = onClick)
    }
    // The current-emoji line appears only when the row is editable and a subtitle is given. For
    // the emoji row the subtitle is the saved emoji, so when nothing is saved no line is shown.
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
    SettingsDivider()
}

/**
 * The change-password row opens this address through an ACTION_VIEW intent, so the password reset
 * happens outside the app.
 */
private const val PASSWORD_RESET_URL = "https://auth.messenger.example/reset-password"

/**
 * Account security page: the E2E section, then an account card with QR login, email, password, an
 * optional Yandex link, three toggles and proxy, then the active sessions card. Account data comes
 * from SecurityViewModel and sessions from SessionsViewModel. Each view model's one-shot fields
 * are handled by a LaunchedEffect that passes the value on and then clears it. onOpenQrLoginScan
 * and onSessionLogoutRequired default to no-ops.
 */
@Composable
fun SettingsSecurityScreen(
  repository: SecurityRepository,
  yandexOAuthRepository: YandexOAuthRepository,
  sessionsRepository: SessionsRepository,
  snackbarHostState: SnackbarHostState,
  proxySettings: ProxySettings,
  onOpenProxy: () -> Unit,
  onOpenQrLoginScan: () -> Unit = {
  },
  onSessionLogoutRequired: () -> Unit = {
  },
) {
  val viewModel: SecurityViewModel = viewModel(factory = SecurityViewModel.Factory(repository, yandexOAuthRepository))
  val sessionsViewModel: SessionsViewModel = viewModel(factory = SessionsViewModel.Factory(sessionsRepository))
  val screenState by viewModel.state.collectAsState()
  val sessionsState by sessionsViewModel.state.collectAsState()
  val context = LocalContext.current
  SecureScreenEffect(true)
  // Opening the OAuth page needs an Activity, so the registry owner is cast to one. If the owner
  // is not an Activity the value is null, and the browser effect below waits without consuming the
  // URL.
  val activity = (LocalActivityResultRegistryOwner.current) as? Activity
  // Messages from security and from sessions both go to the same SnackbarHostState. showSnackbar
  // shows one snackbar at a time, so if both arrive together the second waits until the first is
  // dismissed.
  LaunchedEffect(screenState.snackbar) {
    val m = screenState.snackbar ?: return@LaunchedEffect
    snackbarHostState.showSnackbar(m)
    viewModel.clearSnackbar()
  }
  // The effect is keyed on both the URL and the activity, so a URL that arrives before an Activity
  // is available is opened once the activity appears. The URL is consumed only after the browser
  // is launched, which stops the same link from opening again on the next run of the effect.
  LaunchedEffect(screenState.yandexAuthorizeUrl, activity) {
    val url = screenState.yandexAuthorizeUrl ?: return@LaunchedEffect
    val act = activity ?: return@LaunchedEffect
    openYandexOAuthInBrowser(act, url)
    viewModel.consumeYandexAuthorizeUrl()
  }
  // Same show-then-clear pattern as the security snackbar above, here for messages from the
  // sessions view model.
  LaunchedEffect(sessionsState.snackbar) {
    val m = sessionsState.snackbar ?: return@LaunchedEffect
    snackbarHostState.showSnackbar(m)
    sessionsViewModel.clearSnackbar()
  }
  // The flag is consumed before the callback runs, so the state goes back to false. That key
  // change relaunches the effect, which finds false and does nothing, so the caller is told only
  // once for each true value.
  LaunchedEffect(sessionsState.logoutRequired) {
    if (sessionsState.logoutRequired) {
      sessionsViewModel.consumeLogoutRequired()
      onSessionLogoutRequired()
    }
  }
  // While the disable request is in flight, tapping outside does not close the dialog, and the
  // field and both buttons are disabled too. The dialog stays up until the view model clears
  // saving2fa or closes it.
  if (screenState.showDisable2faDialog) {
    AlertDialog(
      onDismissRequest = {
        if (!screenState.saving2fa) viewModel.dismissDisable2faDialog()
      }
      ,
      title = {
      }
      ,
      text = {
        Column {
          Text(
            text = stringResource(
              id = R.string.settings_2fa_disable_intro,
            )
            ,
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
          )
          // The field is fully controlled: each keystroke goes to the view model, and the shown
          // value is read back from state and masked by PasswordVisualTransformation.
          OutlinedTextField(
            value = screenState.disable2faPassword,
            onValueChange = viewModel::updateDisable2faPassword,
            modifier = Modifier.fillMaxWidth()
          .padding(
              start = 0.dp,
              top = 12.dp,
              end = 0.dp,
              bottom = 0.dp,
            )
          ,
            label = {
              Text(
                text = "",
              )
            }
            ,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            enabled = !screenState.saving2fa,
          )
          // An error from the view model appears under the field only while disable2faError is
          // non-null.
          screenState.disable2faError?.let {
            error ->
            Text(
              text = error,
              modifier = Modifier.padding(
                top = 8.dp,
              ),
              color = FlowChatLightColors.primary,
              fontSize = 13.sp,
            )
          }
        }
      }
      ,
      confirmButton = {
        TextButton(
          onClick = viewModel::confirmDisable2fa,
          enabled = !screenState.saving2fa,
        ) {
          Text(
            text = "",
          )
        }
      }
      ,
      dismissButton = {
        TextButton(
          onClick = viewModel::dismissDisable2faDialog,
          enabled = !screenState.saving2fa,
        ) {
          Text(
            text = "",
          )
        }
      }
      ,
    )
  }
  // Maps the channel that delivers 2FA codes to a subtitle. "email" and "need_email" each get
  // their own text, and any other value falls through to the none text.
  val caption2faVia = when (screenState.twofaCodesVia) {
    "email" -> stringResource(id = R.string.settings_2fa_sub_email)
    "need_email" -> stringResource(id = R.string.settings_2fa_sub_need_email)
    else -> stringResource(id = R.string.settings_2fa_sub_none)
  }
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart,
  ) {
    // While the view model is loading, only a centered spinner is shown. The cards and the
    // sessions list appear once loading is false.
    if (screenState.loading) {
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(32.dp),
          color = FlowChatLightColors.primary,
        )
      }
    } else {
      Column(
        modifier = Modifier.fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(
          horizontal = 16.dp,
          vertical = 12.dp,
        )
      ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        E2eSecuritySection()
        Column(
          modifier = with(FlowChatShadows) {
            Modifier.fillMaxWidth()
            .padding(
                horizontal = 4.dp,
              )
            .cardShadow(RoundedCornerShape(14.dp))
          }
          .clip(RoundedCornerShape(14.dp))
          .background(FlowChatLightColors.surface)
          .border(0.5.dp, FlowChatLightColors.border.copy(alpha = 0.7f),
              RoundedCornerShape(14.dp))
        ,
        ) {
          SettingsActionRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.qr_login_scan_action_title),
            subtitle = stringResource(id = R.string.qr_login_scan_action_sub),
            actionLabel = stringResource(id = R.string.qr_login_scan_action_btn),
            onClick = onOpenQrLoginScan,
            showDivider = true,
          )
          // A blank masked email is shown as a dash, so the value slot is never empty.
          SettingsInfoRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_account_email_title),
            subtitle = stringResource(id = R.string.settings_account_email_sub),
            value = screenState.emailMasked.takeIf { it.isNotBlank() } ?: "—",
            showDivider = true,
          )
          // The lambda is remembered per context. FLAG_ACTIVITY_NEW_TASK lets startActivity work
          // even when the context is not an Activity, and the link opens in whatever app handles
          // the URL.
          val onResetPassword = remember(context) {
            {
              context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PASSWORD_RESET_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              )
            }
          }
          SettingsActionRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_account_password_title),
            subtitle = stringResource(id = R.string.settings_account_password_sub),
            actionLabel = stringResource(id = R.string.settings_account_password_change_btn),
            onClick = onResetPassword,
            showDivider = true,
          )
          // The Yandex row exists only when OAuth is enabled. Its subtitle and button label follow
          // yandexLinked.
          if (screenState.yandexOauthEnabled) {
            val yTitle = stringResource(id = R.string.settings_yandex_title)
            val ySub = stringResource(
              id = if (screenState.yandexLinked) R.string.settings_yandex_linked_sub else R.string.settings_yandex_not_linked_sub
            )
            val yAction = stringResource(
              id = if (screenState.yandexLinked) R.string.settings_yandex_unlink_btn else R.string.settings_yandex_link_btn
            )
            // This is keyed on the whole screen state, so a new lambda is made on every state
            // change. A click reads the yandexLinked value that held when the row was drawn:
            // linked means unlink, otherwise linking starts. Any authorize URL the view model then
            // puts in state is opened by the effect above.
            val onYandexLinkClick = remember(screenState, viewModel) {
              {
                if (screenState.yandexLinked) viewModel.unlinkYandex() else viewModel.startYandexLink()
              }
            }
            // Disabled while yandexLinking is true, so a second link or unlink cannot start while
            // one is running.
            SettingsActionRow(
              icon = {
              }
              ,
              title = yTitle,
              subtitle = ySub,
              actionLabel = yAction,
              onClick = onYandexLinkClick,
              showDivider = true,
              enabled = !screenState.yandexLinking,
            )
          }
          // These calls resolve to the private SettingsSwitchRow overload because of their title,
          // subtitle and showDivider parameters. Only the Switch toggles here; the row itself is
          // not clickable. Each toggle is disabled while its own save flag is set.
          SettingsSwitchRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_2fa),
            subtitle = caption2faVia,
            checked = screenState.is2faEnabled,
            onCheckedChange = viewModel::on2faToggle,
            enabled = !screenState.saving2fa,
            showDivider = true,
          )
          SettingsSwitchRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_login_notify),
            subtitle = stringResource(id = R.string.settings_login_notify_sub),
            checked = screenState.notifyLogin,
            onCheckedChange = viewModel::onNotifyLoginToggle,
            enabled = !screenState.savingNotify,
            showDivider = true,
          )
          SettingsSwitchRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_show_last_seen),
            subtitle = stringResource(id = R.string.settings_show_last_seen_sub),
            checked = screenState.showLastSeen,
            onCheckedChange = viewModel::onShowLastSeenToggle,
            enabled = !screenState.savingLastSeen,
            showDivider = true,
          )
          // Shows the proxy summary when ProxySettings reports that a proxy is configured, and the
          // off text otherwise.
          val proxyTitle = stringResource(id = R.string.settings_section_proxy)
          val proxyValue = if (proxySettings.isConfigured()) proxySettings.summaryLabel()
            else stringResource(id = R.string.settings_proxy_off)
          // This is the card's last row, so it draws no divider. Tapping anywhere on it calls
          // onOpenProxy.
          SettingsNavRow(
            icon = {
            }
            ,
            title = proxyTitle,
            value = proxyValue,
            onClick = onOpenProxy,
            showDivider = false,
          )
        }
        Text(
          text = stringResource(id = R.string.settings_sessions_title),
          modifier = Modifier.padding(
            start = 4.dp,
            top = 24.dp,
            bottom = 8.dp,
          ),
          color = FlowChatLightColors.textMuted,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = interFontFamily,
        )
        // The arguments are positional: revoke, revokeOthers and refresh map to onRevoke,
        // onRevokeOthers and onRetry, in that order.
        ActiveSessionsSection(
          sessionsState,
          sessionsViewModel::revoke,
          sessionsViewModel::revokeOthers,
          sessionsViewModel::refresh,
        )
      }
    }
  }
}

// Draws one active session with its device name, details and revoke button.
@Composable
private fun SessionRow(
    dto: UserSessionDto,
    revoking: Boolean,
    onRevoke: () -> Unit,
    showDivider: Boolean,
) {
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 14.dp),
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    // A session counts as a phone if its icon is phone or its kind is a mobile app or mobile web.
    // That choice drives both the fallback title and the icon.
    val isPhone = dto.icon == "phone" || dto.kind == "mobile_app" || dto.kind == "mobile_web"
    // Title fallback: a non-blank displayTitle, else a non-blank browser, else the generic phone
    // or computer string. Example: a blank displayTitle and a set browser give the browser name.
    val rawTitle = dto.displayTitle?.takeIf { it.isNotBlank() }
        ?: dto.browser?.takeIf { it.isNotBlank() }
    val title = rawTitle
        ?: stringResource(
            if (isPhone) R.string.settings_sessions_device_phone else R.string.settings_sessions_device_computer,
        )
    // Joins the non-blank subtitle and last-seen text with a middle dot. Example: subtitle A and
    // last seen B give "A · B"; only last seen B gives "B" with no leading dot. When both are
    // blank the string is empty and no subtitle line is drawn.
    val subtitle =
        buildString {
            dto.displaySubtitle?.takeIf { it.isNotBlank() }?.let { append(it) }
            dto.lastSeenAt?.takeIf { it.isNotBlank() }?.let {
                if (isNotEmpty()) append(" · ")
                append(it)
            }
        }
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox {
            Icon(
                imageVector = if (isPhone) Icons.Outlined.PhoneAndroid else Icons.Outlined.Computer,
                contentDescription = null,
                tint = FlowChatLightColors.primary,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = FlowChatLightColors.textDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
                // The current session gets a short label after its title. It also gets no revoke
                // button below, so it cannot be ended from this list.
                if (dto.current) {
                    Text(
                        text = " · " + stringResource(R.string.settings_sessions_current_short),
                        color = FlowChatLightColors.primary,
                        fontSize = 13.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 4.dp),
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                )
            }
        }
        // Only non-current sessions get the button. While this row is being revoked, the button is
        // disabled and shows a spinner in place of its label.
        if (!dto.current) {
            TextButton(
                onClick = onRevoke,
                enabled = !revoking,
            ) {
                if (revoking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.settings_sessions_revoke),
                        color = FlowChatLightColors.primary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

// The check-mark variant of PremiumBadgeStyleRow; it has the same parameter types as the radio
// variant above, so it stands under its own name.
@Composable
private fun PremiumBadgeStyleCheckRow(
    icon: @Composable () -> Unit,
    title: String,
    checked: Boolean,
    onClick: () -> Unit,
    showDivider: Boolean,
    badge: String? = null,
) {
    // The divider is drawn above the row, as in the other card rows.
    if (showDivider) {
        HorizontalDivider(thickness = 1.dp, color = FlowChatLightColors.border.copy(alpha = 0.88f))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox {
            icon()
        }
        Text(
            title,
            Modifier.weight(1f),
            color = FlowChatLightColors.textDark,
            fontSize = 16.sp,
            fontFamily = interFontFamily,
        )
        // The optional badge, at 18sp, sits between the title and the check mark; a null badge
        // draws nothing.
        if (badge != null) {
            Text(
                text = badge,
                modifier = Modifier.padding(end = 4.dp),
                fontSize = 18.sp,
                fontFamily = interFontFamily,
            )
        }
        // The check icon is drawn only when checked and reserves no space otherwise, so on
        // unchecked rows the badge sits further toward the end edge.
        if (checked) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = FlowChatLightColors.primary,
            )
        }
    }
}

// Switch row of the security card, laid out like SettingsActionRow: optional divider above, icon
// box, title with a muted subtitle, and the switch at the end.
@Composable
private fun SettingsSwitchRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    showDivider: Boolean,
) {
    // The divider is drawn above, as in SettingsActionRow, so stacked rows share one line between
    // them.
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox { icon() }
        Column(Modifier.weight(1f)) {
            Text(title, color = FlowChatLightColors.textDark, fontSize = 16.sp, fontFamily = interFontFamily)
            Text(
                subtitle,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Only the Switch reacts to taps here. This differs from the public SettingsSwitchRow,
        // where the whole row toggles.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

// Row that opens another settings screen: optional divider above, icon box, title and the current
// value at the end; the whole row is the tap target.
@Composable
private fun SettingsNavRow(
    icon: @Composable () -> Unit,
    title: String,
    value: String,
    onClick: () -> Unit,
    showDivider: Boolean,
) {
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    // clickable comes before the padding, so the full padded row, not only its text, is the tap
    // target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox { icon() }
        Text(
            title,
            Modifier.weight(1f),
            color = FlowChatLightColors.textDark,
            fontSize = 16.sp,
            fontFamily = interFontFamily,
        )
        // The value, such as the proxy summary, is shown at the end in the primary color; the
        // title's weight pushes it there.
        Text(
            value,
            color = FlowChatLightColors.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily,
        )
    }
}
