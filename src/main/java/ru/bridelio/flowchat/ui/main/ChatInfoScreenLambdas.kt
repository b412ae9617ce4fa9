/*
 * Compose content lambdas for the chat info screen: a small progress spinner, cancel and
 * load-older button labels, and a back-arrow icon. The RowScope receivers let the spinner and
 * labels fill button content slots. Colors come straight from FlowChatLightColors rather than the
 * current MaterialTheme, and all text uses interFontFamily.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * At 18 dp with a 2 dp stroke, the spinner fits a button row in place of a text label.
 */
internal val chatInfoLoadingOlderSpinner: @Composable RowScope.() -> Unit = { androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(18.dp), strokeWidth = 2.dp, color = FlowChatLightColors.primary) }

internal val chatInfoCancelLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.feed_cancel), fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }

internal val chatInfoLoadOlderLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.chat_info_load_older), fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }

/**
 * Renders the same text as chatInfoLoadOlderLabel.
 */
internal val chatInfoScreenLambda4: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.chat_info_load_older), fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }

/**
 * The settings_back string doubles as the accessibility description, and the missing RowScope
 * receiver suits plain icon slots.
 */
internal val chatInfoBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.settings_back), tint = FlowChatLightColors.primary) }
