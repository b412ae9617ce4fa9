package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AudioProcessingPrefs

/**
 * Writes the value once; later changes are written by calling this again.
 */
internal suspend fun updateNoiseSuppression(
    noiseSuppression: Boolean
) {
    AudioProcessingPrefs.noiseSuppressionEnabled = noiseSuppression
}
