package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppCacheStats
import ru.bridelio.flowchat.data.CacheCategoryKind
import java.io.File

/**
 * Settings ▸ Memory and cache: clearing one category deletes only that category's files, clearing
 * everything empties the cache; each shows the "cache cleared" message and then rescans, so the shown sizes drop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClearCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun put(path: String, size: Int) = File(context.cacheDir, path).apply {
        parentFile?.mkdirs()
        writeBytes(ByteArray(size))
    }

    @Test
    fun clearingACategoryThenAllDeletesTheFilesAndRescans() = runBlocking {
        val photo = put("coil_image_cache/a.img", 3000)
        val voice = put("chat_voice/b.ogg", 2000)
        val temp = put("file_upload.tmp", 500)
        val other = put("misc/c.bin", 700)
        val snackbar = SnackbarHostState()
        val clearing = mutableStateOf(false)
        val loading = mutableStateOf(false)
        val stats = mutableStateOf<AppCacheStats?>(null)

        // showSnackbar waits until the message is dismissed, as a SnackbarHost would do.
        suspend fun confirmCleared() {
            withTimeout(10_000) { while (snackbar.currentSnackbarData == null) delay(10) }
            assertEquals(context.getString(R.string.settings_cache_cleared), snackbar.currentSnackbarData!!.visuals.message)
            assertTrue(clearing.value)
            snackbar.currentSnackbarData!!.dismiss()
        }

        // The rescan runs in the scope handed over, so the job ends once the new stats are in.
        val one = launch { clearCacheKind(snackbar, context, clearing, CacheCategoryKind.Voice, this, loading, stats) }
        confirmCleared()
        withTimeout(10_000) { one.join() }
        assertFalse(voice.exists())
        assertTrue(photo.exists() && temp.exists() && other.exists())
        assertEquals(0L, stats.value!!.bytesFor(CacheCategoryKind.Voice))
        assertEquals(3000L, stats.value!!.bytesFor(CacheCategoryKind.PhotosVideo))
        assertEquals(1200L, stats.value!!.bytesFor(CacheCategoryKind.Other))

        val all = launch { clearAllCache(snackbar, context, clearing, this, loading, stats) }
        confirmCleared()
        withTimeout(10_000) { all.join() }
        assertEquals(0L, stats.value!!.totalBytes)
        assertFalse(photo.exists() || temp.exists() || other.exists())
        assertFalse(clearing.value || loading.value)
    }
}
