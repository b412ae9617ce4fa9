package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composable

/**
 * Title and body are string resource ids; the icon is composable content.
 */
private data class OnboardingPage(
    val titleRes: Int,
    val bodyRes: Int,
    val icon: @Composable () -> Unit,
)
