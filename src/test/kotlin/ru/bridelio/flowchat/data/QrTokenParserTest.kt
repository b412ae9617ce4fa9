package ru.bridelio.flowchat.data

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.ui.qrlogin.QrLoginIntent

/** QR sign-in starts from the token found in a scanned code or a flowchat://qr-login link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrTokenParserTest {
    private val token = "AbCdEf0123456789_-xyz"

    @Test
    fun tokensComeFromQrLinksAndBareCodesOnly() {
        assertEquals(token, QrLoginIntent.extractToken(Intent(Intent.ACTION_VIEW, Uri.parse(QrLoginIntent.buildAppDeepLink(token)))))
        assertEquals(token, QrLoginIntent.extractToken(Intent().putExtra(QrLoginIntent.EXTRA_QR_TOKEN, " $token\n")))
        assertEquals(token, QrTokenParser.parse("FLOWCHAT://QR-LOGIN?t=$token"))
        // Other deep links, short words and foreign pages carry no token.
        assertNull(QrLoginIntent.extractToken(Intent(Intent.ACTION_VIEW, Uri.parse("flowchat://yandex-oauth?code=$token&state=s"))))
        assertNull(QrTokenParser.parse("hello"))
        assertNull(QrTokenParser.parse("https://evil.example/qr-login?t=$token"))
    }
}
