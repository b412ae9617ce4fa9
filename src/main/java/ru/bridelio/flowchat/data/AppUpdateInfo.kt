/*
 * Describes one available app release, built from a JSON object, and decides whether the running
 * version must install it.
 */
package ru.bridelio.flowchat.data

import org.json.JSONObject

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
    val apkSha256: String?,
    val minVersionCode: Int,
    val fileSizeBytes: Long,
    val publishedAt: String,
) {
    /**
     * An update is forced only when the installed code is below minVersionCode. With
     * minVersionCode 5, version 4 must update and version 5 may skip.
     */
    fun isForcedFor(currentVersionCode: Int): Boolean = currentVersionCode < minVersionCode

    companion object {
        /**
         * Returns null if versionCode is missing or below 1, or if versionName or apkUrl is blank
         * after trimming. All other fields fall back to defaults.
         */
        fun fromJson(raw: JSONObject): AppUpdateInfo? {
            val code = raw.optInt("versionCode", -1)
            val name = raw.optString("versionName").trim()
            val url = raw.optString("apkUrl").trim()
            if (code < 1 || name.isEmpty() || url.isEmpty()) return null
            // Only the length is checked. A 64-character value is kept in lowercase, and any other
            // value, including a missing field, becomes null.
            val sha = raw.optString("apkSha256").trim().lowercase().takeIf { it.length == 64 }
            return AppUpdateInfo(
                versionCode = code,
                versionName = name,
                apkUrl = url,
                changelog = raw.optString("changelog").trim(),
                apkSha256 = sha,
                minVersionCode = raw.optInt("minVersionCode", 1).coerceAtLeast(1),
                fileSizeBytes = raw.optLong("fileSizeBytes", 0L).coerceAtLeast(0L),
                publishedAt = raw.optString("publishedAt").trim(),
            )
        }
    }
}
