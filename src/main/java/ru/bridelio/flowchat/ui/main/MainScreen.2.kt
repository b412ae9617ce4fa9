package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppUpdateUiState
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.ui.components.FlowChatDropdownMenu
import ru.bridelio.flowchat.ui.components.FlowChatDropdownMenuItem
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.flowChatFloatingSurface

// Header bar of the main screen; its content depends on the selected tab.
@Composable
fun MainTopBar(
    tab: MainTab,
    route: SettingsRoute,
    state: WsConnectionState,
    isSyncing: Boolean,
    isPublishing: Boolean,
    updateState: AppUpdateUiState = AppUpdateUiState(),
    onBannerClick: () -> Unit = {},
    onBannerButtonClick: () -> Unit = {},
    onMenuOption1: () -> Unit = {},
    onMenuOption2: () -> Unit = {},
    proxySettings: ProxySettings = ProxySettings.disabled,
    onProxyClick: () -> Unit = {},
    unreadCount: Int,
    hasFeedAlerts: Boolean,
    onNotificationsClick: () -> Unit,
    searchEnabled: Boolean,
    onSearchClick: () -> Unit,
    onFeedActionClick: () -> Unit = {},
    onSettingsBackClick: () -> Unit,
    onProfileAction1: () -> Unit,
    onProfileAction2: () -> Unit
) {
    // Requiring update != null here is what lets the Feed branch read updateState.update with !!
    // without throwing; a banner flag with no update shows nothing.
    val showUpdateBanner = updateState.showBanner && updateState.update != null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .flowChatFloatingSurface(shape = RectangleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Every tab draws into the same 52.dp box, and each branch places its own children
            // with align().
            when (tab) {
                MainTab.Chats -> {
                    val titleText = chatsHeaderTitle(
                        state,
                        isSyncing,
                        updateState.update,
                        showUpdateBanner
                    )
                    // The gradient title appears only in the settled state: connected, not syncing
                    // and no update banner. Any other combination falls back to a plain coloured
                    // title.
                    val usePlainTitle = showUpdateBanner ||
                        isSyncing ||
                        state != WsConnectionState.Connected
                    // 0.72 of the width keeps the title and proxy icon clear of the update button
                    // and the overflow menu on the right. For example, a 360.dp screen minus 20.dp
                    // of padding gives 340.dp, so this row gets about 245.dp.
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth(0.72f),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (usePlainTitle) {
                            // Order decides priority. The banner colour beats syncing, and syncing
                            // beats Error, so red shows only when not syncing.
                            val titleColor = when {
                                showUpdateBanner -> FlowChatLightColors.primary
                                isSyncing || state == WsConnectionState.Connecting ||
                                    state == WsConnectionState.Disconnected -> FlowChatLightColors.textMuted
                                state == WsConnectionState.Error -> Color(0xFFEF4444)
                                else -> FlowChatLightColors.textDark
                            }
                            // The title becomes clickable and shrinks to 16.sp only while the
                            // banner shows, so the longer update text fits the narrower row.
                            HeaderPlainTitle(
                                title = titleText,
                                modifier = if (showUpdateBanner) Modifier.clickable(onClick = onBannerClick) else Modifier,
                                size = if (showUpdateBanner) 16.sp else 20.sp,
                                color = titleColor
                            )
                        } else {
                            HeaderGradientTitle(
                                title = titleText,
                                size = 20.sp
                            )
                        }
                        // The proxy shortcut appears only when proxy settings are configured.
                        // Otherwise the row holds just the title.
                        if (proxySettings.isConfigured()) {
                            IconButton(
                                onClick = onProxyClick,
                                modifier = Modifier.size(30.dp)
                            ) {
                                Box(
                                    modifier = Modifier.size(26.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Box children stack in order, so the icon is drawn over this
                                    // red dot, which is centred behind it.
                                    Box(
                                        modifier = Modifier
                                            .size(7.dp)
                                            .background(HeaderRed, CircleShape)
                                    )
                                    Icon(
                                        Icons.Default.Route,
                                        contentDescription = stringResource(R.string.proxy_settings_title),
                                        tint = FlowChatLightColors.textDark,
                                        modifier = Modifier.size(19.dp)
                                    )
                                }
                            }
                        }
                    }
                    if (showUpdateBanner) {
                        // The 44.dp end padding moves the button left of the overflow menu, which
                        // also sits at CenterEnd, so the two do not overlap.
                        TextButton(
                            onClick = onBannerButtonClick,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 44.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.app_update_update),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    // This state is remembered inside the Chats branch. Switching to another tab
                    // drops it, so returning to Chats always starts with the menu closed.
                    var expanded by remember { mutableStateOf(false) }
                    Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                        IconButton(onClick = { expanded = true }) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.common_more),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                        FlowChatDropdownMenu(
                            expanded,
                            { expanded = false }
                        ) {
                            // Each item closes the menu before running its callback, so the menu
                            // is already dismissed if the callback opens a dialog or changes
                            // screens.
                            FlowChatDropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_find_by_email)) },
                                onClick = {
                                    expanded = false
                                    onMenuOption1()
                                },
                                leadingIcon = { Icon(Icons.Default.AlternateEmail, contentDescription = null, tint = FlowChatLightColors.textMuted) }
                            )
                            HorizontalDivider()
                            FlowChatDropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_delete_all_chats)) },
                                onClick = {
                                    expanded = false
                                    onMenuOption2()
                                },
                                leadingIcon = { Icon(Icons.Default.DeleteSweep, contentDescription = null, tint = FlowChatLightColors.textMuted) }
                            )
                        }
                    }
                }
                MainTab.Feed -> {
                    Row(
                        modifier = Modifier.align(Alignment.CenterStart),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FeedNotificationIconButton(
                            unreadCount = unreadCount,
                            hasAlerts = hasFeedAlerts,
                            onClick = onNotificationsClick
                        )
                        IconButton(
                            onClick = onFeedActionClick,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.common_more),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                    // Publishing takes priority over the update banner, and the banner over the
                    // plain tab title.
                    val feedTitle = when {
                        isPublishing -> stringResource(R.string.feed_publishing)
                        // The !! depends on showUpdateBanner, which is true only when update is
                        // non-null.
                        showUpdateBanner -> stringResource(R.string.app_update_banner, updateState.update!!.versionName)
                        else -> stringResource(R.string.tab_feed)
                    }
                    // The plain title is used while publishing or when the banner shows. The
                    // gradient title is kept for the idle Feed header.
                    if (isPublishing || showUpdateBanner) {
                        val titleModifier = Modifier
                            .align(Alignment.Center)
                            .then(if (showUpdateBanner) Modifier.clickable(onClick = onBannerClick) else Modifier)
                        HeaderPlainTitle(
                            title = feedTitle,
                            modifier = titleModifier,
                            size = 17.sp,
                            color = if (showUpdateBanner) FlowChatLightColors.primary else FlowChatLightColors.textMuted
                        )
                    } else {
                        HeaderGradientTitle(
                            title = feedTitle,
                            modifier = Modifier.align(Alignment.Center),
                            size = 20.sp
                        )
                    }
                    // The search button stays in the layout even when disabled; enabled only
                    // controls whether it reacts.
                    FeedSearchIconButton(
                        enabled = searchEnabled,
                        onClick = onSearchClick,
                        modifier = Modifier.align(Alignment.CenterEnd)
                    )
                }
                MainTab.Settings -> {
                    // Only nested settings routes get a back arrow and a route-specific title. The
                    // root shows a fixed title with no way back.
                    if (route != SettingsRoute.Root) {
                        Row(
                            modifier = Modifier.align(Alignment.CenterStart),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(onClick = onSettingsBackClick) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = stringResource(R.string.common_back),
                                    tint = FlowChatLightColors.textDark,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                            HeaderPlainTitle(
                                title = settingsRouteTitle(route)
                            )
                        }
                    } else {
                        // The 8.dp start padding roughly lines the root title up with the
                        // sub-route titles, which sit after a back button.
                        HeaderPlainTitle(
                            title = stringResource(R.string.settings_title),
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 8.dp)
                        )
                    }
                }
                MainTab.Profile -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the title take all the leftover width, which pushes the
                        // help and overflow buttons to the right edge.
                        HeaderGradientTitle(
                            title = stringResource(R.string.tab_profile),
                            size = 22.sp,
                            letterSpacing = (-0.2).sp,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(
                            onClick = onProfileAction1,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.HelpOutline,
                                contentDescription = stringResource(R.string.common_help),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(21.dp)
                            )
                        }
                        IconButton(
                            onClick = onProfileAction2,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.common_more),
                                tint = FlowChatLightColors.textDark,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
