/*
 * Holds a process-wide noise suppression switch, on by default.
 */
package ru.bridelio.flowchat.data

object AudioProcessingPrefs {
    @Volatile
    var noiseSuppressionEnabled: Boolean = true
}
