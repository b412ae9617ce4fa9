/*
 * Draws the floating add button as composable content. It shows the button only when the selected
 * tab is Feed or Profile and the main chrome is shown. A tap opens the feed's post composer
 * through feedFabAction. Bottom padding of bottomToolbarClearance keeps the button above the
 * bottom toolbar.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal class FabContent(
    private val showMainChrome: Boolean,
    private val feedVm: FeedViewModel,
    private val bottomToolbarClearance: Dp,
    private val selectedTab: MutableState<MainTab>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Reading the state value during composition makes this content recompose whenever the
        // selected tab changes.
        val tab = selectedTab.value
        if (tab == MainTab.Feed || tab == MainTab.Profile) {
            // When the main chrome is hidden, nothing is emitted, even on the Feed or Profile
            // tabs.
            if (showMainChrome) {
                FloatingActionButton(
                    onClick = { feedFabAction(feedVm) },
                    modifier = Modifier.padding(bottom = bottomToolbarClearance),
                    containerColor = FlowChatLightColors.primary,
                    contentColor = Color.White,
                ) {
                    // The description comes from a string resource so that screen readers announce
                    // the button's purpose.
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.fab_create_new))
                }
            }
        }
    }
}

/** The floating button's action: the feed's post composer. */
internal fun feedFabAction(feedVm: FeedViewModel) = feedVm.openComposer()
