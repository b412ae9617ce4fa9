/*
 * Checks a remote JSON manifest for a newer build, downloads and verifies its APK, and hands it to
 * the system installer, publishing every step through one StateFlow of AppUpdateUiState.
 * checkForUpdate fills in update, showDialog and showBanner. downloadUpdate needs that update and
 * sets downloadedApk, and installDownloadedApk needs that file, so the calls must run in that
 * order. Dialog and banner dismissals are kept per version code in private SharedPreferences and
 * reloaded at every check. A check that runs without showing a dialog can post a notification that
 * opens MainActivity instead.
 */
package ru.bridelio.flowchat.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.bridelio.flowchat.BuildConfig
import ru.bridelio.flowchat.MainActivity
import ru.bridelio.flowchat.R

/**
 * A process-wide singleton, so the state and the fields below last as long as the process and are
 * shared by every caller.
 */
object AppUpdateManager {
    private const val PREFS_NAME = "flowchat_app_update"
    private const val KEY_DIALOG_DISMISSED_VERSION = "dialog_dismissed_version"
    private const val KEY_BANNER_DISMISSED_VERSION = "banner_dismissed_version"
    private const val CHANNEL_ID = "app_updates_v1"
    private const val NOTIFICATION_ID = 88020
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours between automatic checks.
     */
    private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

    /**
     * Mutable only inside this object; callers observe the read-only view in state.
     */
    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    /**
     * Kept only in memory, so after a process restart the value 0 makes the first shouldAutoCheck
     * call return true.
     */
    private var lastCheckAtMs: Long = 0L
    /**
     * -1 is the default used when no dismissal has been stored yet.
     */
    private var dismissedVersionCode: Int = -1
    private var bannerDismissedVersionCode: Int = -1

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun restoreDismissState(context: Context) {
        val prefs = prefs(context)
        dismissedVersionCode = prefs.getInt(KEY_DIALOG_DISMISSED_VERSION, -1)
        bannerDismissedVersionCode = prefs.getInt(KEY_BANNER_DISMISSED_VERSION, -1)
    }

    /**
     * A forced update keeps its banner even after a dismissal. Otherwise the banner is hidden only
     * for the exact version that was dismissed: dismissing 41 still shows the banner for 42.
     */
    private fun shouldShowBanner(update: AppUpdateInfo, currentVersionCode: Int): Boolean {
        if (update.isForcedFor(currentVersionCode)) return true
        return update.versionCode != bannerDismissedVersionCode
    }

    /**
     * With the last check at T, a call at T + 5 h returns false and a call at T + 6 h returns
     * true.
     */
    fun shouldAutoCheck(): Boolean =
        System.currentTimeMillis() - lastCheckAtMs >= CHECK_INTERVAL_MS

    /**
     * force skips the six-hour interval. showDialogOnAvailable = false turns an available update
     * into a notification rather than a dialog.
     */
    suspend fun checkForUpdate(
        context: Context,
        httpClient: OkHttpClient,
        force: Boolean = false,
        showDialogOnAvailable: Boolean = true
    ) {
        restoreDismissState(context)
        // Returns while another check is still marked as running, so overlapping calls do not
        // issue a second request.
        if (_state.value.checking) return
        if (!force && !shouldAutoCheck()) return

        val appContext = context.applicationContext
        _state.update { it.copy(checking = true, error = null) }
        // The timestamp is set before the request, so a failed check also waits the full interval
        // before the next automatic one.
        lastCheckAtMs = System.currentTimeMillis()

        // The blocking OkHttp execute runs on the IO dispatcher. runCatching gathers HTTP, network
        // and JSON errors into a single Result.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(FlowChatHttp.hostUrl("https://updates.example/android/update.json"))
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }
                    // A missing body becomes an empty string, which JSONObject rejects, so the
                    // call ends in the failure branch.
                    val body = response.body?.string().orEmpty()
                    val manifest = AppUpdateInfo.fromJson(JSONObject(body))
                        ?: throw IllegalStateException("Invalid manifest")
                    // The value of the use block, and so the Result, is the manifest, possibly
                    // with a size added by a HEAD request.
                    enrichManifestSize(httpClient, manifest)
                }
            }
        }

        // Only a strictly higher version code counts as an update. Example: the manifest sets
        // forced, the check runs with showDialogOnAvailable = false, and that version was not
        // dismissed. allowDialog is then true but showDialog is false, so a notification is
        // posted.
        result.fold(
            onSuccess = { manifest ->
                val hasUpdate = manifest.versionCode > BuildConfig.VERSION_CODE
                val forced = hasUpdate && manifest.isForcedFor(BuildConfig.VERSION_CODE)
                val allowDialog = hasUpdate &&
                    (showDialogOnAvailable || forced) &&
                    manifest.versionCode != dismissedVersionCode
                _state.update {
                    it.copy(
                        checking = false,
                        update = if (hasUpdate) manifest else null,
                        showDialog = allowDialog && showDialogOnAvailable,
                        showBanner = hasUpdate && shouldShowBanner(manifest, BuildConfig.VERSION_CODE),
                        error = null
                    )
                }
                if (hasUpdate && !showDialogOnAvailable && allowDialog) {
                    // Reached only for background-style checks, so the user learns of the update
                    // without a dialog.
                    postUpdateNotification(appContext, manifest, forced)
                }
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                _state.update {
                    // A null message falls back to a fixed text, so error is non-null after any
                    // failure.
                    it.copy(checking = false, error = error.message ?: "check failed")
                }
            }
        )
    }

    /**
     * A forced update cannot be dismissed. Otherwise the version is stored with an asynchronous
     * apply and suppresses the dialog for that version only.
     */
    fun dismissDialog(context: Context, currentVersionCode: Int = BuildConfig.VERSION_CODE) {
        val current = _state.value.update ?: return
        if (current.isForcedFor(currentVersionCode)) return
        dismissedVersionCode = current.versionCode
        prefs(context).edit().putInt(KEY_DIALOG_DISMISSED_VERSION, dismissedVersionCode).apply()
        _state.update { it.copy(showDialog = false) }
    }

    /**
     * Works like dismissDialog but uses its own key, so hiding the banner does not hide the dialog
     * and vice versa.
     */
    fun dismissBanner(context: Context, currentVersionCode: Int = BuildConfig.VERSION_CODE) {
        val current = _state.value.update ?: return
        if (current.isForcedFor(currentVersionCode)) return
        bannerDismissedVersionCode = current.versionCode
        prefs(context).edit().putInt(KEY_BANNER_DISMISSED_VERSION, bannerDismissedVersionCode).apply()
        _state.update { it.copy(showBanner = false) }
    }

    /**
     * Reopens the dialog only when a check has already found an update, and clears any old error.
     */
    fun openDialog() {
        if (_state.value.update != null) {
            _state.update { it.copy(showDialog = true, error = null) }
        }
    }

    /**
     * Does nothing without a known update or while a download is already running.
     */
    suspend fun downloadUpdate(context: Context, httpClient: OkHttpClient) {
        val update = _state.value.update ?: return
        if (_state.value.downloading) return

        val appContext = context.applicationContext
        // Clears the progress and any earlier file, so the UI never shows a stale downloadedApk
        // during a new download.
        _state.update { it.copy(downloading = true, downloadProgress = 0f, downloadedApk = null, error = null) }

        val result = withContext(Dispatchers.IO) {
            runCatching {
                val dir = File(appContext.cacheDir, "app_updates").apply { mkdirs() }
                // Empties the cache folder first, so only the APK from this download stays there.
                dir.listFiles()?.forEach { it.delete() }
                val apkFile = File(dir, "flowchat-update.apk")
                val request = Request.Builder().url(update.apkUrl).get().build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }
                    val body = response.body ?: throw IllegalStateException("Empty body")
                    // The size comes first from the manifest, then from the response length. -1
                    // means unknown, and then progress stays at 0 until the download completes.
                    val total = when {
                        update.fileSizeBytes > 0L -> update.fileSizeBytes
                        body.contentLength() > 0L -> body.contentLength()
                        else -> -1L
                    }
                    body.byteStream().use { input ->
                        apkFile.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var written = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                written += read
                                if (total > 0L) {
                                    // Example: 32 MiB written out of 64 MiB gives 0.5. coerceIn
                                    // caps the value at 1 if the server sends more bytes than
                                    // declared.
                                    val p = (written.toFloat() / total).coerceIn(0f, 1f)
                                    // Each 64 KiB chunk produces one state update.
                                    _state.update { it.copy(downloadProgress = p) }
                                }
                            }
                        }
                    }
                }

                // The checksum is checked only when the manifest supplies one. The comparison
                // ignores case, so upper-case and lower-case hex digests both match.
                val expectedSha256 = update.apkSha256
                if (expectedSha256 != null) {
                    val actualSha256 = sha256Hex(apkFile)
                    if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                        apkFile.delete()
                        throw IllegalStateException("Checksum mismatch")
                    }
                }
                // Throws, after deleting the file, when the package name or the signing
                // certificates differ from this app's.
                validateDownloadedApk(appContext, apkFile)
                apkFile
            }
        }

        // Only here does downloadedApk become non-null, and progress is forced to 1 even if the
        // size was unknown.
        result.fold(
            onSuccess = { file ->
                _state.update { it.copy(downloading = false, downloadProgress = 1f, downloadedApk = file) }
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(downloading = false, error = error.message ?: "download failed")
                }
            }
        )
    }

    /**
     * Returns false when no file was downloaded, the file has since disappeared, or starting the
     * installer activity throws.
     */
    fun installDownloadedApk(context: Context): Boolean {
        val file = _state.value.downloadedApk ?: return false
        if (!file.isFile) return false
        val app = context.applicationContext
        // The authority is built from the package name, so it must match the FileProvider that the
        // app registers under that name.
        val uri = FileProvider.getUriForFile(
            app,
            "${app.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    fun postUpdateNotification(context: Context, info: AppUpdateInfo, forced: Boolean) {
        // Returns without posting when FlowChatNotifications.canPost reports false.
        if (!FlowChatNotifications.canPost(context)) return
        ensureChannel(context)
        val appContext = context.applicationContext
        val launchIntent = Intent(appContext, MainActivity::class.java).apply {
            putExtra("extra_app_update", true)
            // SINGLE_TOP together with CLEAR_TOP reuses a running MainActivity rather than
            // stacking a new one, and the extra marks this launch.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
        // intent. FLAG_IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            appContext,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = context.getString(R.string.app_update_notification_title)
        val body = context.getString(R.string.app_update_notification_body, info.versionName)
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_flowchat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(
                if (forced) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT
            )
            .build()
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID makes a later update notification replace the earlier one, and it is also
        // the ID that cancelNotification removes.
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancelNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26. The channel is created once, and an
        // existing one is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.app_update_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.app_update_channel_desc)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Reads the file in 64 KiB chunks, so memory use does not grow with the APK size. Each of the
     * 32 digest bytes becomes two lower-case hex digits, for example -1 becomes "ff", giving 64
     * characters.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Every rejection deletes the file before throwing, so an unverified APK never remains in the
     * cache.
     */
    private fun validateDownloadedApk(context: Context, apkFile: File) {
        val pm = context.packageManager
        val archiveInfo = getArchivePackageInfo(pm, apkFile)
            ?: run {
                apkFile.delete()
                throw IllegalStateException("APK package info is invalid")
            }
        // The archive's package name must equal this app's own package name, or the APK is
        // rejected.
        val apkPackageName = archiveInfo.packageName.trim()
        if (apkPackageName != context.packageName) {
            apkFile.delete()
            throw IllegalStateException("APK package mismatch: $apkPackageName")
        }

        // Signatures are only compared when the app itself is installed.
        val installedInfo = getInstalledPackageInfo(pm, context.packageName) ?: return
        // Certificates are compared as sets of character strings, so their order does not matter.
        // Both sets must be non-empty and equal.
        val installedSignatures = extractSignatures(installedInfo)
        val archiveSignatures = extractSignatures(archiveInfo)
        if (installedSignatures.isEmpty() || archiveSignatures.isEmpty()) {
            apkFile.delete()
            throw IllegalStateException("Incompatible update: APK signature info is missing")
        }

        if (installedSignatures != archiveSignatures) {
            apkFile.delete()
            throw IllegalStateException("Incompatible update: installed app and APK signatures do not match")
        }
    }

    /**
     * API 33 and later need the PackageInfoFlags overload. Older versions use the deprecated int
     * flags. The result is null when the archive cannot be parsed.
     */
    private fun getArchivePackageInfo(
        pm: PackageManager,
        apkFile: File
    ) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageArchiveInfo(
            apkFile.absolutePath,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        )
    } else {
        @Suppress("DEPRECATION")
        pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
    }

    /**
     * runCatching turns a failed lookup, such as NameNotFoundException, into null, which skips the
     * signature check.
     */
    private fun getInstalledPackageInfo(
        pm: PackageManager,
        packageName: String
    ) = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }
    }.getOrNull()

    private fun extractSignatures(info: PackageInfo): Set<String> {
        // From API 28 on, the current signers come from signingInfo. Older versions read the
        // signatures array. A missing value gives an empty set, which validateDownloadedApk
        // rejects.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners.orEmpty()
                .map { it.toCharsString() }
                .toSet()
        } else {
            @Suppress("DEPRECATION")
            info.signatures.orEmpty().map { it.toCharsString() }.toSet()
        }
    }

    /**
     * Negative sizes such as the -1 used for unknown are shown as 0.
     */
    fun formatBytes(bytes: Long): String = AppCacheManager.formatBytes(max(0L, bytes))

    /**
     * Sends a HEAD request only when the manifest has no positive size. Any failure gives -1 and
     * leaves the manifest unchanged.
     */
    private fun enrichManifestSize(httpClient: OkHttpClient, manifest: AppUpdateInfo): AppUpdateInfo {
        if (manifest.fileSizeBytes > 0L) return manifest
        val request = Request.Builder()
            .url(manifest.apkUrl)
            .head()
            .build()
        val size = runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use -1L
                // The Content-Length header is tried first, then the body's length, and -1 if
                // neither is available.
                response.header("Content-Length")?.toLongOrNull()
                    ?: response.body?.contentLength()
                    ?: -1L
            }
        }.getOrDefault(-1L)
        // Only a positive size is copied into the manifest, so downloadUpdate can report progress
        // from it.
        return if (size > 0L) manifest.copy(fileSizeBytes = size) else manifest
    }
}
