/*
 * Stores the signed-in account and a JSON list of known accounts in a Preferences DataStore named
 * flowchat_session, and keeps FlowChatHttp's cookies in step with them. The current account lives
 * under separate keys and is read through the session flow. The accounts key holds a JSON array
 * that is read by parseAccountsJson and written by accountsToJson. save, switchTo, removeAccount
 * and clear also apply or reset cookies, and save and switchTo do so before writing.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level delegate, so every SessionStore shares one DataStore instance for this file name.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "flowchat_session")

class SessionStore(private val context: Context) {

    private val keyUserId = stringPreferencesKey("user_id")
    private val keyUserHash = stringPreferencesKey("user_hash")
    private val keyUserName = stringPreferencesKey("user_name")
    private val keyUsername = stringPreferencesKey("username")
    private val keyEmail = stringPreferencesKey("email")
    private val keyFcSession = stringPreferencesKey("fc_session")
    private val keySecureSession = stringPreferencesKey("secure_session")
    private val keyAccounts = stringPreferencesKey("accounts")

    // Emits null unless user_id parses as an Int, user_hash exists and secure_session is
    // non-blank; the other fields default to empty strings. For example, a user_id of "abc" yields
    // null.
    val session: Flow<SavedSession?> = context.sessionDataStore.data.map { prefs ->
        val userId = prefs[keyUserId]?.toIntOrNull()
        val userHash = prefs[keyUserHash]
        val secureSession = prefs[keySecureSession]
        if (userId == null || userHash == null || secureSession.isNullOrBlank()) {
            null
        } else {
            SavedSession(
                userId = userId,
                userHash = userHash,
                userName = prefs[keyUserName].orEmpty(),
                username = prefs[keyUsername].orEmpty(),
                email = prefs[keyEmail].orEmpty(),
                fcSession = prefs[keyFcSession].orEmpty(),
                secureSession = secureSession,
            )
        }
    }

    // A missing or malformed accounts value yields an empty list rather than an error.
    val savedAccounts: Flow<List<SavedSession>> = context.sessionDataStore.data.map { prefs ->
        parseAccountsJson(prefs[keyAccounts])
    }

    // Takes only the first emitted value and does not keep observing.
    suspend fun readSessionOnce(): SavedSession? = session.first()

    // Makes the account current and upserts it into the saved list; a blank authToken falls back
    // to the user hash for the cookie.
    suspend fun save(user: AuthUserDto, cookies: LoginCookiesDto) {
        val account = SavedSession(
            userId = user.userId,
            userHash = user.userHash,
            userName = user.userName,
            username = user.username,
            email = user.email,
            fcSession = cookies.fcSession,
            secureSession = cookies.secureSession,
        )
        // Cookies first: the stored session starts the chat socket, which must carry this account's.
        FlowChatHttp.applySessionCookies(
            cookies.secureSession,
            cookies.authToken.ifBlank { user.userHash },
            cookies.fcSession,
        )
        context.sessionDataStore.edit { prefs ->
            prefs[keyUserId] = user.userId.toString()
            prefs[keyUserHash] = user.userHash
            prefs[keyUserName] = user.userName
            prefs[keyUsername] = user.username
            prefs[keyEmail] = user.email
            prefs[keyFcSession] = cookies.fcSession
            prefs[keySecureSession] = cookies.secureSession
            // Done inside the same edit, so the current-account keys and the list are written in
            // one transaction.
            prefs[keyAccounts] = upsertAccountJson(prefs[keyAccounts], account)
        }
    }

    // Returns false, touching neither cookies nor prefs, when userHash is not in the saved list;
    // on success the list itself is left unchanged.
    suspend fun switchTo(userHash: String): Boolean {
        val saved = parseAccountsJson(context.sessionDataStore.data.first()[keyAccounts])
            .firstOrNull { it.userHash == userHash }
            ?: return false
        FlowChatHttp.applySessionCookies(saved.secureSession, saved.userHash, saved.fcSession)
        context.sessionDataStore.edit { prefs ->
            prefs[keyUserId] = saved.userId.toString()
            prefs[keyUserHash] = saved.userHash
            prefs[keyUserName] = saved.userName
            prefs[keyUsername] = saved.username
            prefs[keyEmail] = saved.email
            prefs[keyFcSession] = saved.fcSession
            prefs[keySecureSession] = saved.secureSession
        }
        return true
    }

    suspend fun removeAccount(userHash: String) {
        // Read before editing so that it reflects the current account at the moment of the call.
        val wasCurrent = context.sessionDataStore.data.first()[keyUserHash] == userHash
        context.sessionDataStore.edit { prefs ->
            val accounts = parseAccountsJson(prefs[keyAccounts]).filterNot { it.userHash == userHash }
            prefs[keyAccounts] = accountsToJson(accounts)
        }
        // Only when the removed account was current are the current-account keys and cookies
        // dropped; other saved accounts remain.
        if (wasCurrent) {
            context.sessionDataStore.edit { prefs ->
                prefs.remove(keyUserId)
                prefs.remove(keyUserHash)
                prefs.remove(keyUserName)
                prefs.remove(keyUsername)
                prefs.remove(keyEmail)
                prefs.remove(keyFcSession)
                prefs.remove(keySecureSession)
            }
            FlowChatHttp.resetCookies()
        }
    }

    // Removes and then appends, so an updated account moves to the end: upserting B into [A, B, C]
    // gives [A, C, B].
    private fun upsertAccountJson(existing: String?, account: SavedSession): String {
        val accounts = parseAccountsJson(existing)
            .filterNot { it.userHash == account.userHash }
            .plus(account)
        return accountsToJson(accounts)
    }

    private fun parseAccountsJson(raw: String?): List<SavedSession> {
        // Null or blank input means no accounts.
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse failure, such as an element that is not an object, discards the whole list
        // rather than only the bad entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { index ->
                val obj = arr.getJSONObject(index)
                // Missing fields do not fail: optInt gives 0 for user_id and optString gives an
                // empty string.
                SavedSession(
                    userId = obj.optInt("user_id"),
                    userHash = obj.optString("user_hash"),
                    userName = obj.optString("user_name"),
                    username = obj.optString("username"),
                    email = obj.optString("email"),
                    fcSession = obj.optString("fc_session"),
                    secureSession = obj.optString("secure_session"),
                )
            }
        }.getOrDefault(emptyList())
    }

    // Uses the same key names that parseAccountsJson reads; an empty list becomes "[]".
    private fun accountsToJson(accounts: List<SavedSession>): String {
        val arr = JSONArray()
        accounts.forEach { account ->
            arr.put(
                JSONObject()
                    .put("user_id", account.userId)
                    .put("user_hash", account.userHash)
                    .put("user_name", account.userName)
                    .put("username", account.username)
                    .put("email", account.email)
                    .put("fc_session", account.fcSession)
                    .put("secure_session", account.secureSession)
            )
        }
        return arr.toString()
    }

    // Only reapplies cookies and never writes prefs; it does nothing if secure_session or
    // user_hash is missing or blank.
    suspend fun restoreHttpCookies() {
        val prefs = context.sessionDataStore.data.first()
        val secureSession = prefs[keySecureSession] ?: return
        val userHash = prefs[keyUserHash] ?: return
        if (secureSession.isBlank() || userHash.isBlank()) return
        FlowChatHttp.applySessionCookies(
            secureSession,
            userHash,
            prefs[keyFcSession].orEmpty(),
        )
    }

    suspend fun updateProfileInfo(displayName: String, username: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[keyUserName] = displayName
            // Trims first and then drops one leading @: "  @alice " becomes "alice", and "@@bob"
            // becomes "@bob".
            val cleanUsername = username.trim().removePrefix("@")
            prefs[keyUsername] = cleanUsername
            val currentHash = prefs[keyUserHash]
            val rawAccounts = prefs[keyAccounts]
            // With no current account, or a list that was never written, only the two
            // current-account keys change.
            if (currentHash != null && rawAccounts != null) {
                val accounts = parseAccountsJson(rawAccounts).map { account ->
                    if (account.userHash != currentHash) {
                        account
                    } else {
                        account.copy(userName = displayName, username = cleanUsername)
                    }
                }
                prefs[keyAccounts] = accountsToJson(accounts)
            }
        }
    }

    suspend fun clear() {
        // Read before the edit so the current account can be dropped from the list while the
        // others are kept.
        val currentHash = context.sessionDataStore.data.first()[keyUserHash]
        context.sessionDataStore.edit { prefs ->
            if (currentHash != null) {
                val remaining = parseAccountsJson(prefs[keyAccounts])
                    .filterNot { it.userHash == currentHash }
                // Clearing erases every key in this store, so the remaining accounts are written
                // back afterwards.
                prefs.clear()
                prefs[keyAccounts] = accountsToJson(remaining)
            } else {
                prefs.clear()
            }
        }
        FlowChatHttp.resetCookies()
    }
}
