/*
 * Releases the QR scanner's resources when the effect leaves composition, first closing the ML Kit
 * barcode scanner and then its analysis executor.
 */
package ru.bridelio.flowchat.ui.qrlogin

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

internal class QrCameraDisposableEffect(
    private val scanner: BarcodeScanner,
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.close()
        // shutdown() rejects new analysis tasks but lets already queued ones finish, so frames
        // submitted before disposal may still run.
        analysisExecutor.shutdown()
    }
}
