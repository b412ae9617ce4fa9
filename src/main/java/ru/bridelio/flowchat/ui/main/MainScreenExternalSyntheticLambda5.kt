/*
 * Stores the 55 values that restartMainScreen takes before the composer and the trailing flags,
 * and exposes them as a (Composer, Int) -> Unit, so the screen can be run again from one object.
 * Most settings travel as a value next to a callback that takes that value's type, such as
 * themeMode with onThemeModeChange or proxySettings with onProxySettingsChange. Each pending open
 * request sits beside a no-argument handled callback. The fields are read-only, so repeated calls
 * reuse the captured values. pendingList is typed List<*>, so its element type is not checked
 * here.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.PendingOpenChat
import ru.bridelio.flowchat.PendingOpenFeedPost
import ru.bridelio.flowchat.PendingOpenUsername
import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.FeedRepository
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.data.ProxySettings
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.ui.theme.AppThemeMode
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

// Holds the captured arguments and re-invokes the main screen with them on recomposition.
class MainScreenExternalSyntheticLambda5(
    val session: SavedSession,
    val feedRepository: FeedRepository,
    val sessionStore: SessionStore,
    val okHttpClient: OkHttpClient,
    val flag1: Boolean,
    val onFlag1Change: (Boolean) -> Unit,
    val themeMode: AppThemeMode,
    val onThemeModeChange: (AppThemeMode) -> Unit,
    val language: AppLanguage,
    val onLanguageChange: (AppLanguage) -> Unit,
    val chatThemePreset: ChatThemePreset,
    val onChatThemePresetChange: (ChatThemePreset) -> Unit,
    val flag2: Boolean,
    val onFlag2Change: (Boolean) -> Unit,
    val text1: String,
    val onText1Change: (String) -> Unit,
    val flag3: Boolean,
    val onFlag3Change: (Boolean) -> Unit,
    val flag4: Boolean,
    val onFlag4Change: (Boolean) -> Unit,
    val flag5: Boolean,
    val onFlag5Change: (Boolean) -> Unit,
    val flag6: Boolean,
    val onFlag6Change: (Boolean) -> Unit,
    val flag7: Boolean,
    val onFlag7Change: (Boolean) -> Unit,
    val flag8: Boolean,
    val onFlag8Change: (Boolean) -> Unit,
    val text2: String,
    val onText2Change: (String) -> Unit,
    val floatSetting: Float,
    val onFloatSettingChange: (Float) -> Unit,
    val flag9: Boolean,
    val onFlag9Change: (Boolean) -> Unit,
    val proxySettings: ProxySettings,
    val onProxySettingsChange: (ProxySettings) -> Unit,
    val privacyRepository: PrivacyRepository,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val pendingOpenChat: PendingOpenChat,
    val onPendingOpenChatHandled: () -> Unit,
    val pendingList: List<*>,
    val onPendingListHandled: () -> Unit,
    val pendingOpenUsername: PendingOpenUsername,
    val onPendingOpenUsernameHandled: () -> Unit,
    val pendingOpenFeedPost: PendingOpenFeedPost,
    val onPendingOpenFeedPostHandled: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val changed4: Int,
    val defaults: Int,
    val defaults1: Int,
) : (Composer, Int) -> Unit {

    // The composer and changedFlags are the only inputs that can differ between calls; every other
    // argument comes from the constructor.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The order must match restartMainScreen exactly: the 55 fields in declaration order, then
        // composer and changedFlags. Many adjacent arguments share a type, such as the Boolean
        // flags, the () -> Unit actions and the Int changed and defaults values, so a swap
        // compiles but hands the screen the wrong value. The five changed values and two defaults
        // values forwarded here must also stay in step with the callee.
        restartMainScreen(
            session, feedRepository, sessionStore, okHttpClient, flag1, onFlag1Change, themeMode, onThemeModeChange,
            language, onLanguageChange, chatThemePreset, onChatThemePresetChange, flag2, onFlag2Change, text1,
            onText1Change, flag3, onFlag3Change, flag4, onFlag4Change, flag5, onFlag5Change, flag6, onFlag6Change,
            flag7, onFlag7Change, flag8, onFlag8Change, text2, onText2Change, floatSetting, onFloatSettingChange,
            flag9, onFlag9Change, proxySettings, onProxySettingsChange, privacyRepository, onAction1, onAction2,
            onAction3, pendingOpenChat, onPendingOpenChatHandled, pendingList, onPendingListHandled,
            pendingOpenUsername, onPendingOpenUsernameHandled, pendingOpenFeedPost, onPendingOpenFeedPostHandled,
            changed, changed1, changed2, changed3, changed4, defaults, defaults1, composer, changedFlags
        )
    }
}
