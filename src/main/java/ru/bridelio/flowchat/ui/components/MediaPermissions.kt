package ru.bridelio.flowchat.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Runtime permissions the media pickers ask for. From Android 13 (API 33) gallery and audio need
 * READ_MEDIA_*; documents from the system file picker need none there. Before 13 everything goes
 * through READ_EXTERNAL_STORAGE.
 */
object MediaPermissions {
    fun photoPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun filePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            emptyArray()
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun audioPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /** Either images or video granted is enough for the gallery. */
    fun hasPhotoPermission(context: Context): Boolean = photoPermissions().any { granted(context, it) }

    fun hasFilePermission(context: Context): Boolean = filePermissions().all { granted(context, it) }

    fun hasAudioPermission(context: Context): Boolean = audioPermissions().all { granted(context, it) }

    /**
     * Keeps read access to a picked URI after a restart. Only document-provider URIs can be
     * persisted; for others (e.g. from GetContent) the system throws SecurityException, and the
     * URI stays readable for as long as the grant of this pick lasts, which is all they offer.
     */
    fun persistReadPermission(context: Context, uri: Uri) {
        try {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            // Not persistable: the temporary grant of this pick still applies.
        }
    }

    fun persistReadPermissions(context: Context, uris: List<Uri>) {
        uris.forEach { persistReadPermission(context, it) }
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
