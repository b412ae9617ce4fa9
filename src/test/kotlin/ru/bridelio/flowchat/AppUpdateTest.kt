package ru.bridelio.flowchat

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.stub.FlowChatStubServer
import ru.bridelio.flowchat.stub.StubAppUpdate

/**
 * An update published on the stub's update host: after the check, the extra_app_update intent (the
 * update notification's) opens MainActivity's update dialog, and Download fetches the APK into
 * cacheDir/app_updates, checked against the SHA-256 of update.json.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "port-xhdpi")
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = AppHost.forgetSession(context)

    @Test
    fun theUpdateExtraOpensTheDialogWhoseDownloadIsCheckedAgainstItsSha256() {
        // The build's own resource APK stands for the new version of this package.
        val apk = File("target/flowchat-res.apk").readBytes()
        backend.update.publish(StubAppUpdate.Release(6, "1.1.0", "", apk))
        // The start's check, as NotificationSetup runs it; a notification's tap then brings the extra.
        runBlocking { AppUpdateManager.checkForUpdate(context, FlowChatHttp.newClient(), force = true, showDialogOnAvailable = false) }
        assertEquals(null to "1.1.0", AppUpdateManager.state.value.let { it.error to it.update?.versionName })
        val extra = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_APP_UPDATE, true)

        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        val user = backend.addUser("update@example.org", "Ульяна", "")
        backend.sessions["app-${user.hash}"] = user.hash
        runBlocking { SessionStore(context).save(AuthUserDto(user.id, user.hash, user.displayName, "", user.email), LoginCookiesDto("s-${user.hash}", "", "app-${user.hash}")) }
        ActivityScenario.launch<Activity>(extra).use {
            val download = context.getString(R.string.app_update_download)
            compose.waitUntil(15_000) { compose.onAllNodesWithText(context.getString(R.string.app_update_title, "1.1.0")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(download).performClick()
            compose.waitUntil(15_000) { AppUpdateManager.state.value.let { !it.downloading && it.error != null } }
            // The whole APK arrived and matched update.json's SHA-256 (a mismatch fails with
            // "Checksum mismatch"); the package check after it needs a signed APK, which the
            // build's unsigned resource APK is not, so the installer is not reached here.
            assertEquals(1f to "APK package info is invalid", AppUpdateManager.state.value.let { it.downloadProgress to it.error })
        }
    }

    companion object {
        private lateinit var backend: FlowChatStubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = AppHost.startBackend()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = AppHost.stopBackend(backend)
    }
}
