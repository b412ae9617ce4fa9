@file:JvmName("SettingsSecurityScreenKt")

package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.SecurityRepository
import ru.bridelio.flowchat.data.SessionsRepository
import ru.bridelio.flowchat.data.YandexOAuthRepository
import ru.bridelio.flowchat.ui.SecureScreenEffect
import ru.bridelio.flowchat.ui.login.openYandexOAuthInBrowser
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatShadows
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Target of the password action; it opens in an external browser rather than inside the app.
 */
private const val PASSWORD_RESET_URL = "https://auth.messenger.example/reset-password"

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
  // viewModel() runs the factory only when no SecurityViewModel exists yet in the current store
  // owner. Repositories passed on later recompositions are ignored while that instance lives.
  val viewModel: SecurityViewModel = viewModel(factory = SecurityViewModel.Factory(repository, yandexOAuthRepository))
  val sessionsViewModel: SessionsViewModel = viewModel(factory = SessionsViewModel.Factory(sessionsRepository))
  val screenState by viewModel.state.collectAsState()
  val sessionsState by sessionsViewModel.state.collectAsState()
  val context = LocalContext.current
  SecureScreenEffect(true)
  // Null when the registry owner is not an Activity. The OAuth effect below then returns early,
  // and the authorize URL stays pending.
  val activity = (LocalActivityResultRegistryOwner.current) as? Activity
  // Keyed on the message so each new text is shown once. showSnackbar suspends until the snackbar
  // is dismissed, and only then is the message cleared. A second identical message therefore shows
  // again only after the first is cleared to null.
  LaunchedEffect(screenState.snackbar) {
    val m = screenState.snackbar ?: return@LaunchedEffect
    snackbarHostState.showSnackbar(m)
    viewModel.clearSnackbar()
  }
  // Also keyed on activity, so a URL that was held back for lack of an Activity opens once one
  // appears. It is consumed only after opening, which stops recomposition from reopening the
  // browser.
  LaunchedEffect(screenState.yandexAuthorizeUrl, activity) {
    val url = screenState.yandexAuthorizeUrl ?: return@LaunchedEffect
    val act = activity ?: return@LaunchedEffect
    openYandexOAuthInBrowser(act, url)
    viewModel.consumeYandexAuthorizeUrl()
  }
  LaunchedEffect(sessionsState.snackbar) {
    val m = sessionsState.snackbar ?: return@LaunchedEffect
    snackbarHostState.showSnackbar(m)
    sessionsViewModel.clearSnackbar()
  }
  // The flag is consumed before the callback runs, so it is reset whatever the callback does,
  // including navigating away from this screen.
  LaunchedEffect(sessionsState.logoutRequired) {
    if (sessionsState.logoutRequired) {
      sessionsViewModel.consumeLogoutRequired()
      onSessionLogoutRequired()
    }
  }
  // While a save is running, outside taps and the dismiss button do nothing. This keeps the dialog
  // open until the request finishes.
  if (screenState.showDisable2faDialog) {
    AlertDialog(
      onDismissRequest = {
        if (!screenState.saving2fa) viewModel.cancelDisable2fa()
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
          OutlinedTextField(
            value = screenState.disable2faPassword,
            onValueChange = viewModel::onDisable2faPasswordChange,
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
          onClick = viewModel::submitDisable2fa,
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
          onClick = viewModel::cancelDisable2fa,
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
  // Any value other than "email" or "need_email", null included, falls back to the "none" caption.
  val caption2faVia = when (screenState.twofaCodesVia) {
    "email" -> stringResource(id = R.string.settings_2fa_sub_email)
    "need_email" -> stringResource(id = R.string.settings_2fa_sub_need_email)
    else -> stringResource(id = R.string.settings_2fa_sub_none)
  }
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart,
  ) {
    // While loading, the spinner replaces all settings and sessions content rather than overlaying
    // it.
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
        Column(
          modifier = with(FlowChatShadows) {
            // The shadow is applied before clip, so clipping does not cut it away. Moving clip
            // earlier would hide the shadow.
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
            sub = stringResource(id = R.string.qr_login_scan_action_sub),
            actionLabel = stringResource(id = R.string.qr_login_scan_action_btn),
            onClick = onOpenQrLoginScan,
            showDivider = true,
          )
          SettingsInfoRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_account_email_title),
            sub = stringResource(id = R.string.settings_account_email_sub),
            value = screenState.emailMasked.takeIf { it.isNotBlank() } ?: "—",
            enabled = true,
          )
          // Remembered per context so the row receives a stable lambda across recompositions.
          // FLAG_ACTIVITY_NEW_TASK is added because LocalContext is not guaranteed to be an
          // Activity.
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
            sub = stringResource(id = R.string.settings_account_password_sub),
            actionLabel = stringResource(id = R.string.settings_account_password_change_btn),
            onClick = onResetPassword,
            showDivider = true,
          )
          // The whole row is omitted when Yandex OAuth is disabled, not merely greyed out.
          if (screenState.yandexOauthEnabled) {
            val yTitle = stringResource(id = R.string.settings_yandex_title)
            val ySub = stringResource(
              id = if (screenState.yandexLinked) R.string.settings_yandex_linked_sub else R.string.settings_yandex_not_linked_sub
            )
            val yAction = stringResource(
              id = if (screenState.yandexLinked) R.string.settings_yandex_unlink_btn else R.string.settings_yandex_link_btn
            )
            // Keyed on screenState so the lambda sees the current yandexLinked value. With a
            // narrower key it could unlink when it should link, or the reverse.
            val onYandexLinkClick = remember(screenState, viewModel) {
              {
                if (screenState.yandexLinked) viewModel.unlinkYandex() else viewModel.linkYandex()
              }
            }
            // Disabled while linking is in progress, so repeated taps cannot start overlapping
            // link or unlink requests.
            SettingsActionRow(
              icon = {
              }
              ,
              title = yTitle,
              sub = ySub,
              actionLabel = yAction,
              onClick = onYandexLinkClick,
              showDivider = true,
              enabled = !screenState.yandexLinking,
            )
          }
          // Toggling may open the disable dialog above. The switch stays locked while any 2FA save
          // is running.
          SettingsSwitchRow(
            icon = {
            }
            ,
            title = stringResource(id = R.string.settings_2fa),
            sub = caption2faVia,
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
            sub = stringResource(id = R.string.settings_login_notify_sub),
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
            sub = stringResource(id = R.string.settings_show_last_seen_sub),
            checked = screenState.showLastSeen,
            onCheckedChange = viewModel::onShowLastSeenToggle,
            enabled = !screenState.savingLastSeen,
            showDivider = true,
          )
          val proxyTitle = stringResource(id = R.string.settings_section_proxy)
          // summaryLabel is used only when the proxy is configured; otherwise the row shows the
          // "off" text.
          val proxyValue = if (proxySettings.isConfigured()) proxySettings.summaryLabel()
            else stringResource(id = R.string.settings_proxy_off)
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
        // Arguments are positional, in the order revoke single, revoke others, refresh. Swapping
        // two of them would wire the wrong action.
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
