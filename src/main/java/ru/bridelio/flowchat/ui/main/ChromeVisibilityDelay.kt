/*
 * After a 120 ms suspend, reports hidden when delta exceeds 24 and shown when it is below -24;
 * anything in between reports nothing.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.delay

internal suspend fun chromeVisibilityAfterDelay(
    delta: Int,
    onChromeVisibility: (Boolean) -> Unit,
) {
    delay(120L)
    when {
        delta > 24 -> onChromeVisibility(false)
        delta < -24 -> onChromeVisibility(true)
    }
}
