/*
 * Shows a full-screen camera scanner that passes the first QR code holding a login token to
 * onToken. The screen first settles the CAMERA permission and composes QrCameraPreview only once
 * it is granted. The preview creates a TextureView whose QrCameraSession opens the back camera
 * when the texture is ready and closes it when the texture is destroyed. Frames flow from an
 * ImageReader into analyse, onto a single-thread executor, through ML Kit and QrTokenParser, and a
 * found token is posted back to the main thread; the closed, analysing and delivered flags are
 * shared between the camera callbacks and that thread.
 */
package ru.bridelio.flowchat.ui.qrlogin

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.QrTokenParser

/**
 * Full-screen QR scanner over the main screen: asks for the camera, shows the back camera and
 * hands the first QR code that holds a login token to onToken. Back and the toolbar arrow call
 * onClose.
 */
@Composable
fun QrLoginScannerScreen(
    onClose: () -> Unit,
    onToken: (String) -> Unit,
) {
    val context = LocalContext.current
    // Seeded from the current permission, so a user who has already granted CAMERA goes straight
    // to the preview without a prompt.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The result callback is the only other writer of cameraGranted; a grant switches the screen
    // to the preview on the next recomposition.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> cameraGranted = granted }
    // Asked once on entry; after a refusal the grant button asks again.
    LaunchedEffect(Unit) {
        if (!cameraGranted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    BackHandler(onBack = onClose)
    // The session keeps the lambda it received when the TextureView was created, so routing
    // through this updated state sends a token to the latest onToken given to the screen.
    val currentOnToken by rememberUpdatedState(onToken)

    // Children draw in order, so the toolbar and hint added after the preview or permission prompt
    // sit on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .zIndex(60f),
    ) {
        if (cameraGranted) {
            QrCameraPreview(onToken = { token -> currentOnToken(token) })
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResource(R.string.qr_login_camera_permission),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text(stringResource(R.string.qr_login_camera_grant))
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.qr_login_scanner_back),
                    tint = Color.White,
                )
            }
            Text(
                text = stringResource(R.string.qr_login_scanner_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            text = stringResource(R.string.qr_login_scanner_hint),
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(24.dp),
        )
    }
}

/**
 * Keeps one QR-only ML Kit client and one single-thread executor across recompositions and gives
 * both to the camera session. The AndroidView factory runs once per view, so the session is
 * created once. The DisposableEffect, keyed on the same two objects, builds its disposal through
 * QrCameraDisposableEffect.
 */
@Composable
private fun QrCameraPreview(onToken: (String) -> Unit) {
    val scanner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
    }
    // A single thread matches the analysing flag: at most one frame is processed at a time.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(scanner, analysisExecutor) {
        QrCameraDisposableEffect(scanner, analysisExecutor)
    }
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                // The listener is set before the view is attached, so once the texture is ready
                // onSurfaceTextureAvailable calls open to start the camera.
                surfaceTextureListener = QrCameraSession(ctx, scanner, analysisExecutor, onToken)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Streams the back camera (camera2) into the preview texture and a YUV ImageReader. A frame goes
 * to ML Kit on the analysis executor only while no other frame is being analysed; the first token
 * found is delivered once, on the main thread. The camera closes with the texture.
 */
private class QrCameraSession(
    private val context: Context,
    private val scanner: BarcodeScanner,
    private val analysisExecutor: ExecutorService,
    private val onToken: (String) -> Unit,
) : TextureView.SurfaceTextureListener {
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null
    private var previewSurface: Surface? = null
    /**
     * Both flags are shared between the main thread and the analysis thread; compareAndSet on them
     * lets only one frame be analysed at a time and only one token be delivered.
     */
    private val analysing = AtomicBoolean(false)
    private val delivered = AtomicBoolean(false)
    /**
     * Volatile so the analysis thread and the camera callbacks see a close() made on the main
     * thread.
     */
    @Volatile
    private var closed = false

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        open(texture)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once the camera has
     * been closed.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        close()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    // The preview is composed only once CAMERA is granted.
    @SuppressLint("MissingPermission")
    private fun open(texture: SurfaceTexture) {
        val manager = context.getSystemService(CameraManager::class.java) ?: return
        // Example: with ids "0" for a back lens and "1" for a front lens, "0" is chosen; with no
        // back-facing lens the first id is used, and with no cameras at all nothing opens.
        val cameraId = manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: return
        val characteristics = manager.getCameraCharacteristics(cameraId)
        // The sensor orientation, or 0 if it is not reported, is the rotation given to ML Kit for
        // every frame of this session.
        val rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888).orEmpty()
        // A frame of at most 1280 px per side is plenty for a QR code and keeps analysis fast.
        val size = sizes.filter { it.width <= 1280 && it.height <= 1280 }
            .maxByOrNull { it.width * it.height } ?: sizes.firstOrNull() ?: return
        // Example: outputs of 1920x1080, 1280x720 and 640x480 keep the last two, and 1280x720 wins
        // by area. With only 1920x1080 listed, the first size is used; with none, the camera is
        // not opened. The texture buffer gets the same size as the reader.
        texture.setDefaultBufferSize(size.width, size.height)
        val preview = Surface(texture).also { previewSurface = it }
        // The reader holds at most two images, and each acquired image must be closed before more
        // can be acquired, which is why analyse closes every frame on every path.
        val frames = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            .also { reader = it }
        // A null handler runs this listener on the calling thread's looper; acquireLatestImage
        // discards older queued frames, so analysis starts from the newest one.
        frames.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.let { image -> analyse(image, rotation) }
        }, null)
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // If close() ran while the camera was opening, device was still null and close()
                // could not close it, so the newly opened camera is closed here instead.
                if (closed) {
                    camera.close()
                    return
                }
                device = camera
                // Both targets are also listed as the session's surfaces below, so each frame
                // reaches both the preview and the reader; continuous-picture autofocus lets the
                // lens keep refocusing.
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(preview)
                    addTarget(frames.surface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }.build()
                // The SessionConfiguration overload needs API 28.
                @Suppress("DEPRECATION")
                camera.createCaptureSession(
                    listOf(preview, frames.surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            // The repeating request starts the stream; it is skipped when the
                            // scanner closed while the session was being configured.
                            if (!closed) session.setRepeatingRequest(request, null, null)
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            Log.w(TAG, "camera session configuration failed")
                            camera.close()
                        }
                    },
                    null,
                )
            }

            // A disconnected or failed camera is closed and not reopened here, so no new frames
            // arrive after that.
            override fun onDisconnected(camera: CameraDevice) = camera.close()

            override fun onError(camera: CameraDevice, error: Int) {
                Log.w(TAG, "camera error $error")
                camera.close()
            }
        }, null)
    }

    private fun analyse(image: Image, rotation: Int) {
        // Frames arriving while one is analysed, after a token was found or after the scanner
        // closed are dropped.
        if (closed || delivered.get() || analysisExecutor.isShutdown ||
            !analysing.compareAndSet(false, true)
        ) {
            // Each dropped frame is still closed here, so the two-image reader keeps delivering
            // frames.
            image.close()
            return
        }
        // This runs off the main thread because Tasks.await blocks until ML Kit finishes and must
        // not be called on the main thread.
        analysisExecutor.execute {
            try {
                val barcodes = Tasks.await(scanner.process(InputImage.fromMediaImage(image, rotation)))
                // The first code whose raw value QrTokenParser.parse turns into a token wins;
                // codes with no raw value or a null parse result are skipped.
                val token = barcodes.firstNotNullOfOrNull { code -> code.rawValue?.let(QrTokenParser::parse) }
                // compareAndSet makes delivery happen once, even if a later frame also holds a
                // token; once it is set, analyse drops every new frame.
                if (token != null && delivered.compareAndSet(false, true)) {
                    // Posted through the main executor, so onToken runs on the main thread rather
                    // than the analysis thread.
                    ContextCompat.getMainExecutor(context).execute { onToken(token) }
                }
            } catch (e: ExecutionException) {
                // A frame ML Kit could not read is skipped; the next one is tried.
                Log.w(TAG, "QR frame analysis failed", e.cause)
            } finally {
                // The finally block runs whether analysis succeeds or throws, so the frame is
                // always closed and analysing is cleared for the next one.
                image.close()
                analysing.set(false)
            }
        }
    }

    fun close() {
        // closed is set first, so frames and camera callbacks racing with this call see it before
        // the resources are released; nulling each field makes a second close() do nothing more.
        closed = true
        device?.close()
        device = null
        reader?.close()
        reader = null
        previewSurface?.release()
        previewSurface = null
    }

    private companion object {
        const val TAG = "QrLoginScanner"
    }
}
