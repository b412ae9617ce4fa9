/*
 * Three composable text slots, each read from a string resource in interFontFamily: two RowScope
 * button labels, the first tinted primary so it stands apart from the plain second, and one
 * semibold text without a receiver.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal val chatMessageLinkLambda1: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.external_link_open), color = FlowChatLightColors.primary, fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }

internal val chatMessageLinkLambda2: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.feed_cancel), fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }

/**
 * Without a RowScope receiver it fits slots typed as () -> Unit, such as a dialog title.
 */
internal val chatMessageLinkLambda3: @Composable () -> Unit = { Text(text = stringResource(R.string.external_link_title), fontWeight = FontWeight.SemiBold, fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }
