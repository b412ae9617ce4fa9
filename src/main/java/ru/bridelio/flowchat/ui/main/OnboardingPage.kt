/*
 * Shows a full-screen paged introduction whose only state is a saved page index: Next advances it,
 * and on the final page the same button reads done and calls onFinish. Each page is a record of
 * title and body string resources plus an icon composable. Page-specific behaviour is picked by
 * comparing the current page's title resource: the battery page gains a settings button, and
 * leaving the notification page triggers onRequestNotifications. A row of dots mirrors the index,
 * and OnboardingIcon draws the round badge every page uses.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * The icon is a composable lambda rather than an image, so each page decides how its picture is
 * drawn; titleRes also acts as the page's identity in the checks inside FirstLaunchOnboarding.
 */
private data class OnboardingPage(
    val titleRes: Int,
    val bodyRes: Int,
    val icon: @Composable () -> Unit,
)

/**
 * First-launch overlay: a few pages about the app, then the notification permission and the
 * battery-optimisation exemption. Skip and the last page's button both call onFinish. The
 * notifications page asks for the permission when the user moves on from it; the background page
 * offers the system battery settings.
 */
@Composable
fun FirstLaunchOnboarding(
    onFinish: () -> Unit,
    onDisableBatteryOptimization: () -> Unit,
    onRequestNotifications: () -> Unit,
) {
    /**
     * Built once for this composition because remember has no keys; list order is display order,
     * and the last entry is the page that shows the done button and no skip.
     */
    val pages = remember {
        listOf(
            OnboardingPage(R.string.onboarding_chats_title, R.string.onboarding_chats_body) {
                OnboardingIcon(Icons.Outlined.ChatBubbleOutline)
            },
            OnboardingPage(R.string.onboarding_feed_title, R.string.onboarding_feed_body) {
                OnboardingIcon(Icons.Outlined.DynamicFeed)
            },
            OnboardingPage(R.string.onboarding_notify_title, R.string.onboarding_notify_body) {
                OnboardingIcon(Icons.Outlined.Notifications)
            },
            OnboardingPage(R.string.settings_battery_hint_title, R.string.settings_battery_hint_sub) {
                OnboardingIcon(Icons.Outlined.BatteryChargingFull)
            },
        )
    }
    /**
     * rememberSaveable keeps the current page across configuration changes; with four pages index
     * runs 0 to 3, and Next only increments while not on lastIndex, so pages[index] stays in
     * range.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[index]
    val isLast = index == pages.lastIndex
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FlowChatLightColors.bg)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // Skip is hidden on the last page, where the main button already finishes; skipping
            // calls onFinish directly, so onRequestNotifications is not called on that path.
            if (!isLast) {
                TextButton(onClick = onFinish) {
                    Text(stringResource(R.string.onboarding_skip), color = FlowChatLightColors.textMuted)
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            page.icon()
            Text(
                text = stringResource(page.titleRes),
                modifier = Modifier.padding(top = 24.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFontFamily,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(page.bodyRes),
                modifier = Modifier.padding(top = 12.dp),
                color = FlowChatLightColors.textMuted,
                fontSize = 16.sp,
                fontFamily = interFontFamily,
                textAlign = TextAlign.Center,
            )
            // Pages are told apart by title resource, so this button appears only while the
            // battery page is current; giving another page the same title resource would show it
            // there too.
            if (page.titleRes == R.string.settings_battery_hint_title) {
                TextButton(onClick = onDisableBatteryOptimization, modifier = Modifier.padding(top = 16.dp)) {
                    Text(stringResource(R.string.settings_battery_open), color = FlowChatLightColors.primary)
                }
            }
        }
        Row(
            modifier = Modifier.padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One 8 dp dot per page; the dot whose position equals index takes the primary colour
            // and the others the border colour.
            pages.indices.forEach { i ->
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (i == index) FlowChatLightColors.primary else FlowChatLightColors.border,
                        ),
                )
            }
        }
        Button(
            onClick = {
                if (page.titleRes == R.string.onboarding_notify_title) onRequestNotifications()
                if (isLast) onFinish() else index += 1
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(if (isLast) R.string.onboarding_done else R.string.onboarding_next))
        }
    }
}

/**
 * Draws a 96 dp circle filled with the primary colour at 12% alpha and centres a 48 dp icon tinted
 * primary; the null contentDescription marks the icon as decorative for accessibility services.
 */
@Composable
private fun OnboardingIcon(imageVector: ImageVector) {
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(FlowChatLightColors.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector, contentDescription = null, modifier = Modifier.size(48.dp), tint = FlowChatLightColors.primary)
    }
}
