// Stand-in (see FlowChatStubServer.kt): the app's update host as AppUpdateManager reads it.
// android/update.json describes the published release (versionCode, versionName, changelog,
// apkUrl, apkSha256 and fileSizeBytes of the APK, minVersionCode), and the APK itself is served at
// android/flowchat-<versionName>.apk. A release is published by [publish], or at start from the
// APK file named by the system property flowchat.stub.update.apk (as version 6, 1.1.0); with none, update.json is 404.
// Like a static update host, it asks for no session or mobile key.
package ru.bridelio.flowchat.stub

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class StubAppUpdate(private val backend: FlowChatStubServer) {
    class Release(val versionCode: Int, val versionName: String, val changelog: String, val apk: ByteArray, val minVersionCode: Int = 1)

    @Volatile var release: Release? = System.getProperty("flowchat.stub.update.apk")?.let { path ->
        Release(6, "1.1.0", "", File(path).readBytes())
    }

    fun publish(release: Release) {
        this.release = release
    }

    fun serve(path: String): MockResponse {
        val r = release ?: return FlowChatStubServer.json(404, FlowChatStubServer.fail("no_release"))
        val apkPath = "android/flowchat-${r.versionName}.apk"
        return when (path) {
            "android/update.json" -> FlowChatStubServer.json(
                200,
                JSONObject().put("versionCode", r.versionCode).put("versionName", r.versionName).put("changelog", r.changelog)
                    .put("apkUrl", "${backend.url}/$apkPath").put("fileSizeBytes", r.apk.size.toLong())
                    .put("apkSha256", MessageDigest.getInstance("SHA-256").digest(r.apk).joinToString("") { "%02x".format(it) })
                    .put("minVersionCode", r.minVersionCode),
            )
            apkPath -> StubHttp.bytes("application/vnd.android.package-archive", r.apk)
            else -> FlowChatStubServer.json(404, FlowChatStubServer.fail("not_found"))
        }
    }
}
