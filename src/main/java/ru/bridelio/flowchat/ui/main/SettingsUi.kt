/*
 * Builds the settings home list from five groups of navigation rows plus an account group holding
 * log out. SettingsRootGroup draws each group's title and rounded card, SettingsRootRow draws one
 * tappable row inside it, and SettingsRootIcon wraps a material icon in the shared icon box. Rows
 * only report a SettingsRoute through onOpen. The list keeps no state and reads the app language
 * and proxy settings only to show their current values on two rows.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings root: one row per settings destination, grouped in cards, and the account's log-out
 * action at the end. A row hands its route to [onOpen]; log out goes straight to [onLogout].
 */
@Composable
fun SettingsRootList(
    appLanguage: AppLanguage,
    proxySettings: ProxySettings,
    onOpen: (SettingsRoute) -> Unit,
    onLogout: () -> Unit,
) {
    // The list scrolls as one Column, and spacedBy(12dp) spaces the groups, not the rows inside
    // them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsRootGroup(stringResource(R.string.settings_general_section)) {
            // The first row of every group passes showDivider = false, so dividers appear only
            // between rows of the same card.
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.Notifications) },
                title = stringResource(R.string.settings_section_notifications),
                subtitle = stringResource(R.string.settings_notifications_sub),
                onClick = { onOpen(SettingsRoute.Notifications) },
                showDivider = false,
            )
            // Any language other than AppLanguage.EN shows the Russian label.
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.Language) },
                title = stringResource(R.string.settings_section_language),
                subtitle = stringResource(R.string.settings_language_sub),
                value = stringResource(
                    if (appLanguage == AppLanguage.EN) R.string.settings_language_en else R.string.settings_language_ru
                ),
                onClick = { onOpen(SettingsRoute.Language) },
            )
            // Icons defined elsewhere go into SettingsListIconBox directly, the same box
            // SettingsRootIcon uses for material icons.
            SettingsRootRow(
                icon = { SettingsListIconBox(content = settingsAppearanceIcon) },
                title = stringResource(R.string.settings_section_appearance),
                subtitle = stringResource(R.string.settings_appearance_sub),
                onClick = { onOpen(SettingsRoute.Appearance) },
            )
        }
        SettingsRootGroup(stringResource(R.string.settings_group_chats)) {
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.ChatBubbleOutline) },
                title = stringResource(R.string.settings_section_chats),
                subtitle = stringResource(R.string.settings_chats_sub),
                onClick = { onOpen(SettingsRoute.Chats) },
                showDivider = false,
            )
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.Call) },
                title = stringResource(R.string.settings_section_calls),
                subtitle = stringResource(R.string.settings_calls_sub),
                onClick = { onOpen(SettingsRoute.Calls) },
            )
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.SmartToy) },
                title = stringResource(R.string.settings_section_bots),
                subtitle = stringResource(R.string.settings_bots_sub),
                onClick = { onOpen(SettingsRoute.Bots) },
            )
        }
        SettingsRootGroup(stringResource(R.string.settings_group_security)) {
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.Lock) },
                title = stringResource(R.string.settings_section_security),
                subtitle = stringResource(R.string.settings_security_sub),
                onClick = { onOpen(SettingsRoute.Security) },
                showDivider = false,
            )
            SettingsRootRow(
                icon = { SettingsListIconBox(content = settingsPrivacyIcon) },
                title = stringResource(R.string.settings_section_privacy),
                subtitle = stringResource(R.string.settings_privacy_sub),
                onClick = { onOpen(SettingsRoute.Privacy) },
            )
        }
        SettingsRootGroup(stringResource(R.string.settings_group_connection)) {
            // settingsProxyIconBox is already a composable lambda, so it is passed as is rather
            // than wrapped in a new one.
            SettingsRootRow(
                icon = settingsProxyIconBox,
                title = stringResource(R.string.settings_section_proxy),
                subtitle = stringResource(R.string.settings_connection_sub),
                // The host in use, or "off" while the proxy is disabled or has no host.
                value = if (proxySettings.isConfigured()) {
                    // Example: a configured proxy with a long normalizedHost shows it on one line,
                    // cut with an ellipsis at 160dp by SettingsRootRow.
                    proxySettings.normalizedHost()
                } else {
                    stringResource(R.string.settings_proxy_off)
                },
                onClick = { onOpen(SettingsRoute.Proxy) },
                showDivider = false,
            )
            SettingsRootRow(
                icon = settingsNearbyIconBox,
                title = stringResource(R.string.nearby_settings_row),
                subtitle = stringResource(R.string.nearby_settings_row_sub),
                onClick = { onOpen(SettingsRoute.Nearby) },
            )
        }
        SettingsRootGroup(stringResource(R.string.settings_group_more)) {
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.WorkspacePremium) },
                title = stringResource(R.string.settings_section_premium),
                subtitle = stringResource(R.string.settings_premium_sub),
                onClick = { onOpen(SettingsRoute.Premium) },
                showDivider = false,
            )
            // No subtitle is given, so SettingsRootRow skips the subtitle Text and the row shows
            // only the title.
            SettingsRootRow(
                icon = settingsCacheIconBox,
                title = stringResource(R.string.settings_section_cache),
                onClick = { onOpen(SettingsRoute.Cache) },
            )
            SettingsRootRow(
                icon = { SettingsRootIcon(Icons.Outlined.BugReport) },
                title = stringResource(R.string.settings_section_debug),
                subtitle = stringResource(R.string.settings_debug_body),
                onClick = { onOpen(SettingsRoute.Debug) },
            )
            SettingsRootRow(
                icon = settingsAboutIconBox,
                title = stringResource(R.string.settings_section_about),
                subtitle = stringResource(R.string.settings_about_sub),
                onClick = { onOpen(SettingsRoute.About) },
            )
        }
        SettingsRootGroup(stringResource(R.string.settings_account_section)) {
            // Read once from the theme, so the log-out icon tint and the title colour stay the
            // same.
            val danger = MaterialTheme.colorScheme.error
            // onLogout is passed straight through as the row's click handler; this list shows no
            // confirmation step.
            SettingsRootRow(
                icon = {
                    SettingsListIconBox {
                        Icon(
                            Icons.AutoMirrored.Outlined.Logout,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = danger,
                        )
                    }
                },
                title = stringResource(R.string.action_logout),
                subtitle = stringResource(R.string.settings_logout_sub),
                titleColor = danger,
                onClick = onLogout,
                showDivider = false,
            )
        }
    }
}

// Section title above a rounded card holding the section's rows.
@Composable
private fun SettingsRootGroup(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike SettingsSectionCard, the title and card sit in their own Column with 6dp spacing, so
    // every group keeps the same inner gap whatever the parent's arrangement.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
        )
        // The 14dp corners match SettingsToggleSectionPublic, and clip before background keeps the
        // surface colour inside the rounded shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(FlowChatLightColors.surface),
            content = content,
        )
    }
}

// 20dp icon in the primary colour inside the settings icon box, like the ComposableSingletons icons.
@Composable
private fun SettingsRootIcon(imageVector: ImageVector) {
    // Every material-icon row goes through here, so icon size and tint can be changed in one
    // place.
    SettingsListIconBox {
        // With contentDescription set to null, the icon adds nothing for accessibility; the row's
        // title text is what describes it.
        Icon(
            imageVector,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary,
        )
    }
}

// One destination: divider above (except the first row of a card), icon box, title with an
// optional muted subtitle, and an optional current value at the end; the whole row is the target.
@Composable
private fun SettingsRootRow(
    icon: @Composable () -> Unit,
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    value: String? = null,
    titleColor: Color = FlowChatLightColors.textDark,
    showDivider: Boolean = true,
) {
    // The divider is emitted into the card's Column above the row, so it spans the card width
    // without the row's 14dp padding.
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    // clickable comes before padding, so taps anywhere on the padded row count, not just taps on
    // its content.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon composable is drawn as given; this row sets no size for it.
        icon()
        // weight(1f) gives the texts all the width left after the icon and the value, so a long
        // title wraps while the value keeps its place.
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor, fontSize = 16.sp, fontFamily = interFontFamily)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = FlowChatLightColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = interFontFamily,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // The value is capped at 160dp and one line, so a long proxy host is shortened with an
        // ellipsis instead of squeezing the title.
        if (value != null) {
            Text(
                value,
                color = FlowChatLightColors.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = interFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 4.dp).widthIn(max = 160.dp),
            )
        }
    }
}
