package ru.bridelio.flowchat.ui.main

/** Состояние экрана безопасности и приватности. */
data class SecurityUiState(
    val loading: Boolean = true,
    val is2faEnabled: Boolean = false,
    val notifyLogin: Boolean = false,
    /** Показ «был(а) в сети». */
    val showLastSeen: Boolean = true,
    val savingLastSeen: Boolean = false,
    val emailMasked: String = "",
    /** Способ получения кодов 2FA; по умолчанию `none`. */
    val twofaCodesVia: String = "none",
    val emailPlaceholder: Boolean = false,
    val saving2fa: Boolean = false,
    val savingNotify: Boolean = false,
    val showDisable2faDialog: Boolean = false,
    val disable2faPassword: String = "",
    val disable2faError: String? = null,
    val snackbar: String? = null,
    val yandexLinked: Boolean = false,
    val yandexOauthEnabled: Boolean = false,
    val yandexLinking: Boolean = false,
    val yandexAuthorizeUrl: String? = null,
    val isPremium: Boolean = false,
    val premiumBadgeStyle: String = "check",
    val premiumBadgeEmoji: String = "",
    val savingPremiumBadge: Boolean = false,
)
