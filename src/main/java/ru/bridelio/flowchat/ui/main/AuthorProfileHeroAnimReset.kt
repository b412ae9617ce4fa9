package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

// Turns the hero animation off once no author profile is shown.
@Suppress("NOTHING_TO_INLINE")
internal inline fun authorProfileHeroAnimReset(
    authorProfileHash: MutableState<String?>,
    authorProfileHeroAnim: MutableState<Boolean>,
) {
    // This only clears the flag; a non-null hash leaves it unchanged.
    if (authorProfileHash.value == null) authorProfileHeroAnim.value = false
}
