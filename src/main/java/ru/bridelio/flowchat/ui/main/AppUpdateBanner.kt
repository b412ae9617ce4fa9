/*
 * Draws a full-width strip announcing an available app update, with AppUpdateInfo.versionName
 * inserted into the banner string. The banner holds no state of its own: tapping either text
 * button only invokes onLater or onUpdate, so the caller decides what dismissing or updating does.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppUpdateInfo
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun AppUpdateBanner(
    update: AppUpdateInfo,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so any size or padding it adds lies outside
    // the tinted background and the inner padding set here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(FlowChatLightColors.primary.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all width left after the buttons are measured, so long text
        // wraps instead of pushing the buttons off screen, and the end padding keeps it off the
        // Later button.
        Text(
            text = stringResource(R.string.app_update_banner, update.versionName),
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Later is placed first, so it sits left of the update action, and its lighter colour
            // keeps it secondary.
            TextButton(onClick = onLater) {
                Text(
                    text = stringResource(R.string.app_update_later),
                    color = FlowChatLightColors.textLight,
                    fontFamily = interFontFamily,
                )
            }
            TextButton(onClick = onUpdate) {
                Text(
                    text = stringResource(R.string.app_update_now),
                    color = FlowChatLightColors.primary,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
            }
        }
    }
}
