/*
 * Bundles three no-argument callbacks into one value compared structurally.
 */
package ru.bridelio.flowchat.ui.components

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R

data class ChatMediaPickers(
    val pickAttach: () -> Unit,
    val pickMedia: () -> Unit,
    val pickFiles: () -> Unit,
)

/**
 * Gallery/files pickers use launchers declared at the top of the composable.
 * - uses [PickVisualMedia] when [isPhotoPickerAvailable],
 * - waits ~100ms after a permission result before launching a picker,
 * - persists URI grants for picked files.
 */
@Composable
fun rememberChatMediaPickers(
    onPhotosPicked: (List<Uri>) -> Unit,
    onFilesPicked: (List<Uri>) -> Unit,
    onPermissionDenied: (String) -> Unit = {},
    maxPhotos: Int = 100,
): ChatMediaPickers {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val permissionDeniedGallery = context.getString(R.string.gallery_permission_denied)
    val permissionDeniedFiles = context.getString(R.string.media_files_permission_denied)

    // With a limit of 1 or less, this launcher is null and the single-item launchers below are
    // used instead.
    val pickPhotosPhotoPicker = if (maxPhotos > 1) {
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(maxPhotos),
        ) { uris -> if (uris.isNotEmpty()) onPhotosPicked(uris) }
    } else {
        null
    }

    val pickPhotosLegacy = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> if (uris.isNotEmpty()) onPhotosPicked(uris) }

    val pickMediaLegacy = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> uri?.let { onPhotosPicked(listOf(it)) } }

    // Exactly one of the two system photo-picker launchers is registered, chosen by maxPhotos, so
    // maxPhotos must stay the same for the life of this composition. PickMultipleVisualMedia
    // accepts only limits above 1.
    val pickMediaPhotoPicker = if (maxPhotos <= 1) {
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri -> uri?.let { onPhotosPicked(listOf(it)) } }
    } else {
        null
    }

    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Grants are persisted before the URIs are handed on, so they stay readable after this
            // picker result is gone.
            MediaPermissions.persistReadPermissions(context, uris)
            onFilesPicked(uris.toList())
        }
    }

    fun launchMediaPicker(usePhotoPicker: Boolean) {
        if (maxPhotos > 1) {
            if (usePhotoPicker &&
                ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
            ) {
                pickPhotosPhotoPicker?.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            } else {
                // The legacy fallback asks for images only, while the photo picker path offers
                // images and video.
                pickPhotosLegacy.launch("image/*")
            }
        } else if (usePhotoPicker &&
            ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
        ) {
            pickMediaPhotoPicker?.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
            )
        } else {
            pickMediaLegacy.launch("image/*")
        }
    }

    val requestPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        scope.launch {
            // Short pause after the permission result before opening a picker.
            delay(100)
            // Any single granted permission counts, so partial grants still take the permission
            // path.
            val granted = permissions.values.any { it }
            if (!granted) {
                onPermissionDenied(permissionDeniedGallery)
            }
            // A picker is opened even after a denial. The system photo picker needs no storage
            // permission, so it is used if available; otherwise the legacy content picker opens.
            val usePhotoPicker = granted ||
                ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
            launchMediaPicker(usePhotoPicker)
        }
    }

    val requestFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        scope.launch {
            delay(100)
            val required = MediaPermissions.filePermissions()
            // Files need every requested permission. An empty requirement list counts as granted
            // whatever the result map holds.
            val granted = required.isEmpty() || permissions.values.all { it }
            if (!granted) {
                onPermissionDenied(permissionDeniedFiles)
            } else {
                pickFiles.launch(arrayOf("*/*"))
            }
        }
    }

    fun openMedia() {
        val perms = MediaPermissions.photoPermissions()
        // Permission is requested only when the platform lists photo permissions and they are not
        // already held. Otherwise the picker opens directly.
        if (perms.isNotEmpty() && !MediaPermissions.hasPhotoPermission(context)) {
            requestPhotos.launch(perms)
        } else {
            launchMediaPicker(true)
        }
    }

    fun openFiles() {
        val perms = MediaPermissions.filePermissions()
        if (perms.isNotEmpty() && !MediaPermissions.hasFilePermission(context)) {
            requestFiles.launch(perms)
        } else {
            pickFiles.launch(arrayOf("*/*"))
        }
    }

    // The remembered object holds functions from the first composition.
    return remember {
        ChatMediaPickers(
            pickAttach = {},
            pickMedia = { openMedia() },
            pickFiles = { openFiles() },
        )
    }
}

@Composable
fun rememberPhotoPickerWithPermission(
    maxPhotos: Int = 5,
    onPhotosPicked: (List<Uri>) -> Unit,
    onPermissionDenied: (String) -> Unit = {},
): () -> Unit {
    val pickers = rememberChatMediaPickers(
        onPhotosPicked = onPhotosPicked,
        onFilesPicked = {},
        onPermissionDenied = onPermissionDenied,
        maxPhotos = maxPhotos,
    )
    // Keyed on pickers, so the returned function changes only when pickers does.
    return remember(pickers) { pickers.pickMedia }
}

@Composable
fun rememberAudioPickerWithPermission(
    onAudioPicked: (Uri) -> Unit,
    onPermissionDenied: (String) -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val permissionDeniedAudio = context.getString(R.string.media_audio_permission_denied)

    val pickAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let {
            MediaPermissions.persistReadPermission(context, it)
            onAudioPicked(it)
        }
    }

    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        scope.launch {
            // Same short pause as the other permission results.
            delay(100)
            if (permissions.values.any { it }) {
                pickAudio.launch("audio/*")
            } else {
                onPermissionDenied(permissionDeniedAudio)
            }
        }
    }

    return remember {
        {
            val perms = MediaPermissions.audioPermissions()
            // No listed permissions means nothing to ask for, so the picker opens at once.
            if (perms.isEmpty() || MediaPermissions.hasAudioPermission(context)) {
                pickAudio.launch("audio/*")
            } else {
                requestPermission.launch(perms)
            }
        }
    }
}

/**
 * One image from the gallery: the photo picker limited to one item, with the same permission
 * handling as [rememberPhotoPickerWithPermission]. Returns the function that opens it.
 */
@Composable
fun rememberGalleryImagePicker(onImagePicked: (Uri) -> Unit): () -> Unit =
    rememberPhotoPickerWithPermission(
        maxPhotos = 1,
        onPhotosPicked = { uris -> uris.firstOrNull()?.let(onImagePicked) },
    )
