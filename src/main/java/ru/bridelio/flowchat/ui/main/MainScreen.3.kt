package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppUpdateInfo
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

private fun readTopBarFlag(state: MutableState<Boolean>): Boolean =
	state.value == true

private fun writeTopBarFlag(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

/** Заголовок шапки списка чатов: баннер обновления или состояние соединения. */
@Composable
private fun chatsHeaderTitle(
	state: WsConnectionState,
	showingCached: Boolean,
	info: AppUpdateInfo?,
	showUpdateBanner: Boolean,
): String {
	// The update banner outranks every connection status, including the cached notice, but only
	// when info is non-null; the flag alone shows nothing.
	if (showUpdateBanner && info != null) {
		// versionName fills the banner string's placeholder.
		return stringResource(R.string.app_update_banner, info.versionName)
	} else {
		return when {
			// Branch order sets priority: cached data is reported before any connection state.
			showingCached -> stringResource(R.string.chats_showing_cached)
			state == WsConnectionState.Connecting -> stringResource(R.string.connection_status_connecting)
			state == WsConnectionState.Disconnected -> stringResource(R.string.connection_status_offline)
			// An error is shown as reconnecting, not as a failure.
			state == WsConnectionState.Error -> stringResource(R.string.connection_status_reconnecting)
			else -> stringResource(R.string.brand_title)
		}
	}
}

@Composable
private fun HeaderGradientTitle(
	text: String,
	modifier: Modifier = Modifier,
	fontSize: TextUnit = 26.sp,
	letterSpacing: TextUnit = (-0.4).sp,
) {
	Text(
		text = text,
		modifier = modifier,
		style = TextStyle(
			color = FlowChatLightColors.primary,
			fontSize = fontSize,
			fontWeight = FontWeight.Bold,
			fontFamily = interFontFamily,
			letterSpacing = letterSpacing,
		),
	)
}

@Composable
private fun HeaderPlainTitle(
	text: String,
	modifier: Modifier = Modifier,
	fontSize: TextUnit = 20.sp,
	color: Color = FlowChatLightColors.textDark,
) {
	// Long titles are cut to a single line.
	Text(
		text = text,
		modifier = modifier,
		color = color,
		fontSize = fontSize,
		fontWeight = FontWeight.SemiBold,
		fontFamily = interFontFamily,
		maxLines = 1,
	)
}
