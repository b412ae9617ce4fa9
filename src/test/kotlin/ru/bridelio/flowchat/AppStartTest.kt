package ru.bridelio.flowchat

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.stub.FlowChatStubServer

/**
 * The app starts as AppStart starts it (FlowChatApplication and MainActivity from the manifest,
 * pointed at the stub backend) and, with no saved session, opens on the login screen's e-mail
 * step, whose code request reaches the backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheEmailStepWhichRequestsACode() {
        compose.onNodeWithText("Электронная почта").assertIsDisplayed()
        compose.onNodeWithText("Получить код").assertIsDisplayed()
        // No push registration has failed, so no push error shows.
        compose.onAllNodesWithText("Не удалось подключить push-уведомления", substring = true).assertCountEquals(0)

        compose.onNode(hasSetTextAction()).performTextInput("start@example.org")
        compose.onNodeWithText("Получить код").performClick()
        compose.waitUntil(10_000) { backend.sentCodes.containsKey("start@example.org") }
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Продолжить").fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(backend.sentCodes.getValue("start@example.org").length == 6)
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
