package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.ProfileUiData
import ru.bridelio.flowchat.data.SavedSession

/** Состояние экрана профиля. */
data class ProfileScreenState(
    val loading: Boolean = true,
    val data: ProfileUiData? = null,
    val posts: List<FeedPostUi> = emptyList(),
    val error: String? = null,
    val showEdit: Boolean = false,
    val savingProfile: Boolean = false,
    val uploadingAvatar: Boolean = false,
    val snackbar: String? = null,
    /** Сохранённые аккаунты для переключения. */
    val accounts: List<SavedSession> = emptyList(),
    val showAccountSwitcher: Boolean = false,
    val switchingAccount: Boolean = false,
)
