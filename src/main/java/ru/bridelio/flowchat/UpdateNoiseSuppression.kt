package ru.bridelio.flowchat

import androidx.compose.runtime.State
import ru.bridelio.flowchat.data.AudioProcessingPrefs

/**
 * Reads the state's value once; later changes to it are not written.
 */
internal suspend fun updateNoiseSuppression(
    noiseSuppression: State<Boolean>
) {
    AudioProcessingPrefs.setNoiseSuppressionEnabled(
        noiseSuppression.value
    )
}
