package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

// Centered title and subtitle shown for a tab that has no content of its own.
@Composable
private fun TabPlaceholder(
    title: String,
    subtitle: String,
) {
    // fillMaxSize with centered arrangement places the pair in the middle of the whole tab area.
    // The 24dp padding keeps wrapped text off the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = title,
            color = FlowChatLightColors.textDark,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )

        // The subtitle is center-aligned because it can wrap over several lines. The top padding
        // separates it from the title.
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = 8.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
            textAlign = TextAlign.Center
        )
    }
}

private fun setMainTab(
    screenState: MutableState<MainTab>,
    tab: MainTab
) {
    // Writing the state value recomposes the composables that read it.
    screenState.value = tab
}

private fun setSettingsRoute(
    screenState: MutableState<SettingsRoute>,
    route: SettingsRoute
) {
    screenState.value = route
}

private fun setText(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}
