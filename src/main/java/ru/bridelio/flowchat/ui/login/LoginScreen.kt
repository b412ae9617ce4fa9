/*
 * Draws a four-step sign-in flow in Compose from the state of a LoginViewModel. LoginScreen
 * collects that state and picks the Email, Code, Password or Profile composable by state.step. It
 * passes each user event back as a view-model method reference, so every field edit round-trips
 * through the view model and returns as new state. The one-time code is split into six cells, and
 * otpCellChanged and applyOtpCells turn a typed, pasted or deleted value into a new cell list,
 * move focus, and report a finished six-digit code. A pending Yandex authorize URL in state is
 * opened by a side effect and then consumed, and private button, field and shape helpers give the
 * steps a shared look.
 */
package ru.bridelio.flowchat.ui.login

import android.app.Activity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLoginColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Root of the login UI; it stacks the scrolling form, with its banners and current step, under an
 * optional full-screen progress overlay.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel) {
    val state by viewModel.state.collectAsState()
    // The `as?` cast yields null when the registry owner is not an Activity, and the browser
    // launch below then does nothing.
    val currentActivity = LocalActivityResultRegistryOwner.current as? Activity

    // The effect is keyed on both the URL and the activity, so it restarts when a new URL appears
    // or when an Activity becomes available for one that is already pending.
    LaunchedEffect(state.pendingYandexAuthorizeUrl, currentActivity) {
        // With no URL or no host the effect returns early, and the URL stays pending in state for
        // a later restart.
        val url = state.pendingYandexAuthorizeUrl ?: return@LaunchedEffect
        val host = currentActivity ?: return@LaunchedEffect
        openYandexOAuthInBrowser(host, url)
        // This runs only after the browser call returns, so a pending URL is never consumed
        // without having been handed to openYandexOAuthInBrowser.
        viewModel.consumeYandexAuthorizeUrl()
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(loginBackgroundBrush()),
    ) {
        val scrollState = rememberScrollState()
        // The outer column fills the screen, stays inside safe-drawing insets and scrolls, so the
        // form can still be reached when the keyboard or a small screen leaves less height than
        // the form needs.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(scrollState)
                    .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the form at 400dp wide so it stays a narrow centered card on tablets and in
            // landscape.
            Column(
                modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandTitle()
                Spacer(Modifier.height(22.dp))

                // An error banner takes priority over an info banner, so at most one banner shows
                // at a time.
                state.error?.let { message ->
                    BannerMessage(text = message, isError = true)
                }
                // The info message is drawn only while there is no error; if both are set, only
                // the error is visible.
                state.info?.let { message ->
                    if (state.error == null) {
                        BannerMessage(text = message, isError = false)
                    }
                }
                // The gap is 16dp whenever either message is non-null; with both set it is still
                // one 16dp gap, matching the single banner shown.
                Spacer(
                    Modifier.height(
                        if (state.error != null || state.info != null) 16.dp else 0.dp,
                    ),
                )

                // Each branch passes plain values down and view-model callbacks up, so the step
                // composables keep no login state of their own.
                when (state.step) {
                    LoginStep.Email ->
                        EmailStep(
                            email = state.email,
                            loading = state.loading,
                            yandexEnabled = state.yandexEnabled,
                            onEmailChange = viewModel::onEmailChange,
                            onSendCode = viewModel::sendCode,
                            onYandexLogin = viewModel::startYandexLogin,
                        )
                    LoginStep.Code ->
                        CodeStep(
                            digits = state.otpDigits,
                            loading = state.loading,
                            onCodeChange = viewModel::setOtpDigits,
                            onCodeComplete = viewModel::onOtpComplete,
                            onSubmit = viewModel::submitOtpForm,
                            onResend = viewModel::resendCode,
                            onRestart = viewModel::restart,
                        )
                    LoginStep.Password ->
                        PasswordStep(
                            password = state.password,
                            visible = state.passwordVisible,
                            loading = state.loading,
                            onPasswordChange = viewModel::onPasswordChange,
                            onToggleVisible = viewModel::togglePasswordVisible,
                            onSubmit = viewModel::submitPassword,
                            onRestart = viewModel::restart,
                        )
                    LoginStep.Profile ->
                        ProfileStep(
                            firstName = state.firstName,
                            lastName = state.lastName,
                            agreeTerms = state.agreeTerms,
                            loading = state.loading,
                            onFirstNameChange = viewModel::onFirstNameChange,
                            onLastNameChange = viewModel::onLastNameChange,
                            onAgreeChange = viewModel::onAgreeChange,
                            onSubmit = viewModel::submitProfile,
                            onRestart = viewModel::restart,
                        )
                }
            }
        }

        // Drawn after the form inside the same Box, so the spinner sits on top of the content; the
        // buttons themselves are disabled through their `loading` checks.
        if (state.loading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = FlowChatLoginColors.primarySoft)
            }
        }
    }
}

/**
 * Shows the localized brand title centered, with a three-stop horizontal gradient brush applied to
 * the text itself.
 */
@Composable
private fun BrandTitle() {
    val title = stringResource(R.string.brand_title)
    val brush =
        Brush.horizontalGradient(
            listOf(
                FlowChatLoginColors.brandStop0,
                FlowChatLoginColors.brandStop1,
                FlowChatLoginColors.brandStop2,
            ),
        )
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style =
            TextStyle(
                brush = brush,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = interFontFamily,
                letterSpacing = (-1).sp,
            ),
    )
}

/**
 * A full-width rounded notice whose fill, border and text colour all switch together on `isError`.
 */
@Composable
private fun BannerMessage(
    text: String,
    isError: Boolean,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(Corner16)
                .background(
                    if (isError) {
                        Color(0x29EF4444)
                    } else {
                        Color(0x2422C55E)
                    },
                )
                .border(
                    1.dp,
                    if (isError) {
                        Color(0x52EF4444)
                    } else {
                        Color(0x4D22C55E)
                    },
                    Corner16,
                )
                .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color =
                if (isError) {
                    Color(0xFFFECACA)
                } else {
                    Color(0xFFBBF7D0)
                },
            fontSize = 15.sp,
            fontFamily = interFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
    }
}

/**
 * First step; collects an email address and offers a code request or, when enabled, Yandex
 * sign-in.
 */
@Composable
private fun EmailStep(
    email: String,
    loading: Boolean,
    yandexEnabled: Boolean,
    onEmailChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onYandexLogin: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    FieldLabel(stringResource(R.string.login_email_label))
    // The keyboard Done action clears focus, which drops the IME, and calls onSendCode directly;
    // it does not apply the '@' and '.' or loading checks that the button below uses.
    AuthTextField(
        value = email,
        onValueChange = onEmailChange,
        placeholder = stringResource(R.string.login_email_placeholder),
        leadingIcon = { LoginGlyph.Mail.Icon() },
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    onSendCode()
                },
            ),
    )
    Spacer(Modifier.height(8.dp))
    // Enabled only when not loading and the text contains both '@' and '.' in any order; for
    // example "a@b" stays disabled and "a.b@c" is enabled.
    PrimaryButton(
        text = stringResource(R.string.login_send_code),
        enabled = !loading && email.contains('@') && email.contains('.'),
        onClick = onSendCode,
    )
    // The Yandex button is left out of composition entirely, not just disabled, when yandexEnabled
    // is false.
    if (yandexEnabled) {
        Spacer(Modifier.height(12.dp))
        YandexLoginButton(
            enabled = !loading,
            onClick = onYandexLogin,
        )
    }
}

/**
 * Second step; it shows the six-cell code entry, a Continue button, a resend button and a link
 * back to the email step.
 */
@Composable
private fun CodeStep(
    digits: List<String>,
    loading: Boolean,
    onCodeChange: (List<String>) -> Unit,
    onCodeComplete: (String) -> Unit,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    onRestart: () -> Unit,
) {
    // Completion can come from two paths: OtpRow calls onCodeComplete itself when the cells fill
    // up, and the button below calls onSubmit.
    OtpRow(
        cells = digits,
        onCellsChange = onCodeChange,
        onOtpComplete = onCodeComplete,
    )
    Spacer(Modifier.height(14.dp))
    // Requires every cell to hold exactly one character; a single empty cell keeps the button
    // disabled.
    PrimaryButton(
        text = stringResource(R.string.login_continue),
        enabled = !loading && digits.all { it.length == 1 },
        onClick = onSubmit,
    )
    GhostButton(
        text = stringResource(R.string.login_resend_code),
        onClick = onResend,
        enabled = !loading,
    )
    LinkRow(stringResource(R.string.login_other_email), onRestart)
}

/**
 * Password step; it holds a masked field whose visibility toggles and submits through either the
 * button or the keyboard Done action.
 */
@Composable
private fun PasswordStep(
    password: String,
    visible: Boolean,
    loading: Boolean,
    onPasswordChange: (String) -> Unit,
    onToggleVisible: () -> Unit,
    onSubmit: () -> Unit,
    onRestart: () -> Unit,
) {
    FieldLabel(stringResource(R.string.login_password_label))
    // Masking is chosen from `visible` on each recomposition, so the toggle only takes effect once
    // the view model flips passwordVisible.
    AuthTextField(
        value = password,
        onValueChange = onPasswordChange,
        placeholder = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7",
        leadingIcon = { LoginGlyph.Lock.Icon() },
        trailingIcon = {
            IconButton(onClick = onToggleVisible) {
                LoginScreenPasswordVisibilityIcon(visible = visible)
            }
        },
        visualTransformation =
            if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(onDone = { onSubmit() }),
    )
    Spacer(Modifier.height(8.dp))
    // Any non-empty password enables the button while not loading; the keyboard Done above calls
    // onSubmit without these checks.
    PrimaryButton(
        text = stringResource(R.string.login_sign_in),
        enabled = !loading && password.isNotEmpty(),
        onClick = onSubmit,
    )
    LinkRow(stringResource(R.string.login_other_email), onRestart)
}

/**
 * Final step for new accounts; it collects first and last name plus terms agreement before
 * onSubmit.
 */
@Composable
private fun ProfileStep(
    firstName: String,
    lastName: String,
    agreeTerms: Boolean,
    loading: Boolean,
    onFirstNameChange: (String) -> Unit,
    onLastNameChange: (String) -> Unit,
    onAgreeChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onRestart: () -> Unit,
) {
    FieldLabel(stringResource(R.string.login_first_name))
    AuthTextField(
        value = firstName,
        onValueChange = onFirstNameChange,
        placeholder = stringResource(R.string.login_first_name_hint),
        leadingIcon = { LoginGlyph.User.Icon() },
    )
    Spacer(Modifier.height(16.dp))
    FieldLabel(stringResource(R.string.login_last_name))
    AuthTextField(
        value = lastName,
        onValueChange = onLastNameChange,
        placeholder = stringResource(R.string.login_last_name_hint),
        leadingIcon = { LoginGlyph.User.Icon() },
    )
    Spacer(Modifier.height(12.dp))
    // The row aligns to Top, so the label gets a 12dp top padding to line up its first line with
    // the checkbox.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(
            checked = agreeTerms,
            onCheckedChange = onAgreeChange,
            colors =
                CheckboxDefaults.colors(
                    checkedColor = FlowChatLoginColors.primary,
                    uncheckedColor = FlowChatLoginColors.stroke,
                    checkmarkColor = Color.White,
                ),
        )
        Text(
            text = stringResource(R.string.login_agree_terms),
            modifier = Modifier.padding(top = 12.dp),
            color = FlowChatLoginColors.muted,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
            fontFamily = interFontFamily,
        )
    }
    Spacer(Modifier.height(8.dp))
    // Both names need at least two characters by raw length, so spaces count; for example " A"
    // passes and "A" does not. The terms box must also be ticked.
    PrimaryButton(
        text = stringResource(R.string.login_create_account),
        enabled =
            !loading &&
                firstName.length >= 2 &&
                lastName.length >= 2 &&
                agreeTerms,
        onClick = onSubmit,
    )
    LinkRow(stringResource(R.string.login_other_email), onRestart)
}

/**
 * Draws one single-character field per entry of `cells` and routes typing, pasting and backspace
 * into otpCellChanged/applyOtpCells-style updates, moving focus between cells.
 */
@Composable
private fun OtpRow(
    cells: List<String>,
    onCellsChange: (List<String>) -> Unit,
    onOtpComplete: (String) -> Unit,
) {
    // Six requesters are remembered once, indexed 0..5, so `cells` is expected to hold six
    // entries; cell i focuses through focusRequesters[i].
    val focusRequesters = remember { List(6) { FocusRequester() } }
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, so focus goes to the first cell only when OtpRow first enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        focusRequesters[0].requestFocus()
    }

    // 304dp caps the row; with six weighted cells and five 8dp gaps, each cell gets (304 − 40) / 6
    // = 44dp at full width.
    Row(
        modifier = Modifier.widthIn(max = 304.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell's IME action is Next for indexes 0–4 and Done for index 5, matching the
        // six-cell layout.
        cells.forEachIndexed { index, digit ->
            BasicTextField(
                value = digit,
                onValueChange = LoginScreenOtpCellChange(cells, index, onCellsChange, focusManager, onOtpComplete, focusRequesters),
                modifier =
                    Modifier
                        .weight(1f)
                        .height(52.dp)
                        .focusRequester(focusRequesters[index])
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown &&
                                event.key == Key.Backspace &&
                                digit.isEmpty() &&
                                index > 0
                            ) {
                                // Backspace in an already empty cell (index > 0) clears the
                                // previous cell and moves focus there. For example, with cells
                                // ["1","2","","","",""] and focus on index 2, it yields
                                // ["1","","","","",""] and focuses index 1.
                                val rowCells = cells.toMutableList()
                                val prev = index - 1
                                rowCells[prev] = ""
                                // Returning true consumes the key, so the text field never also
                                // sees this Backspace; in every other case false lets the field
                                // handle the key.
                                applyOtpCells(onCellsChange, focusManager, onOtpComplete, focusRequesters, rowCells, prev)
                                true
                            } else {
                                false
                            }
                        }
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF221C34))
                        .border(1.dp, Color(0x59FFFFFF), RoundedCornerShape(12.dp)),
                textStyle =
                    TextStyle(
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFontFamily,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                    ),
                singleLine = true,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = if (index == 5) ImeAction.Done else ImeAction.Next,
                    ),
                cursorBrush = SolidColor(FlowChatLoginColors.primarySoft),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        inner()
                    }
                },
            )
        }
    }
}

/** Hands the new cells up; a full code completes, otherwise focus moves to [nextFocusIndex]. */
internal fun applyOtpCells(
    onDigitsChange: (List<String>) -> Unit,
    focusManager: FocusManager,
    onComplete: (String) -> Unit,
    focusRequesters: List<FocusRequester>,
    digits: List<String>,
    nextFocusIndex: Int?,
) {
    // The new list is always reported first, before any completion or focus change.
    onDigitsChange(digits)
    // Completion counts joined characters, not filled cells, so it relies on each cell holding at
    // most one character; for example ["1","2","","4","5","6"] joins to length 5 and is not
    // complete.
    val joined = digits.joinToString("")
    // On a full code, focus is cleared and onComplete receives the six-character string;
    // nextFocusIndex is ignored in this case.
    if (joined.length == 6) {
        focusManager.clearFocus()
        onComplete(joined)
    } else if (nextFocusIndex != null) {
        // coerceIn keeps the index inside the six requesters; a null index leaves focus where it
        // is.
        focusRequesters[nextFocusIndex.coerceIn(0, 5)].requestFocus()
    }
}

/** A new [value] typed or pasted into OTP cell [index] of [digits]. */
internal fun otpCellChanged(
    digits: List<String>,
    index: Int,
    onDigitsChange: (List<String>) -> Unit,
    focusManager: FocusManager,
    onComplete: (String) -> Unit,
    focusRequesters: List<FocusRequester>,
    value: String,
) {
    // Non-digit characters are dropped first, so a value such as "a" is handled like an empty
    // value and clears the cell.
    val filtered = value.filter { it.isDigit() }
    when {
        // More than one digit is treated as a paste that rewrites the whole row from cell 0,
        // whatever the edited index. For example, "123" gives ["1","2","3","","",""] with focus on
        // 3, while "12345678" fills all six cells with "123456" and completes.
        filtered.length > 1 -> {
            val fill = MutableList(6) { "" }.toMutableList()
            filtered.take(6).forEachIndexed { i, c -> fill[i] = c.toString() }
            // Focus goes to the first unfilled cell, capped at 5; with six or more digits,
            // applyOtpCells completes instead of moving focus.
            val focusIdx = minOf(filtered.length, 5)
            applyOtpCells(onDigitsChange, focusManager, onComplete, focusRequesters, fill, focusIdx)
        }
        // A single digit replaces the edited cell and advances focus one step; on the last cell,
        // null keeps focus in place and only a full row triggers completion.
        filtered.length == 1 -> {
            val rowCells = digits.toMutableList()
            rowCells[index] = filtered
            applyOtpCells(
                onDigitsChange, focusManager, onComplete, focusRequesters, rowCells,
                if (index < 5) index + 1 else null,
            )
        }
        else -> {
            // An empty or all-non-digit value clears only this cell and leaves focus where it is.
            val rowCells = digits.toMutableList()
            rowCells[index] = ""
            applyOtpCells(onDigitsChange, focusManager, onComplete, focusRequesters, rowCells, null)
        }
    }
}

/**
 * Label drawn above an input, with 9dp of bottom padding separating it from the field.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 9.dp),
        color = FlowChatLoginColors.text,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFontFamily,
    )
}

/**
 * Shared single-line text field for the email, password and name inputs. It lays out a leading
 * icon, then the text with a placeholder, then an optional trailing icon, inside a rounded,
 * bordered box.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle =
            TextStyle(
                color = FlowChatLoginColors.text,
                fontSize = 16.5.sp,
                fontFamily = interFontFamily,
            ),
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(FlowChatLoginColors.primarySoft),
        decorationBox = { inner ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(Corner16)
                        .background(FlowChatLoginColors.inputBg)
                        .border(1.dp, FlowChatLoginColors.stroke, Corner16)
                        .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leading icon is always present, with a 12dp gap before the text.
                leadingIcon()
                Spacer(Modifier.size(12.dp))
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder is shown only while `value` is empty and sits in the same
                    // Box as the real text, which is drawn after it.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = Color(0x6BFFFFFF),
                            fontSize = 16.5.sp,
                        )
                    }
                    // inner() is the actual editable text; BasicTextField requires the decoration
                    // box to call it exactly once.
                    inner()
                }
                // trailingIcon is null by default, so only callers that pass one, such as the
                // password visibility toggle, get a right-hand control.
                trailingIcon?.invoke()
            }
        },
    )
}

/**
 * Full-width main action button with a gradient fill and at least 52dp of height.
 */
@Composable
private fun PrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The remembered interaction source goes with indication = null, so taps show no ripple. The
    // disabled state appears only as the text dropping to 45% alpha, while the gradient stays
    // unchanged.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 52.dp)
                .clip(Corner16)
                .background(
                    Brush.linearGradient(
                        listOf(FlowChatLoginColors.primary, FlowChatLoginColors.primaryDark),
                        start = Offset.Zero,
                        end = Offset(400f, 400f),
                    ),
                )
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The gradient offsets are fixed pixel values (0,0 to 400,400), not the button's size, so
        // the colour spread does not scale with button width.
        Text(
            text = text,
            color = Color.White.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 16.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
        )
    }
}

/**
 * Кнопка входа через Яндекс: полупрозрачный фон с рамкой, круглый значок «Я» и подпись.
 */
@Composable
private fun YandexLoginButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // As in PrimaryButton, no ripple is drawn, and only the label alpha (0.94 enabled, 0.45
    // disabled) shows whether the button can be tapped.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 52.dp)
                .clip(Corner16)
                .background(Color(0x12FFFFFF))
                .border(1.dp, Color(0x38FFFFFF), Corner16)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(horizontal = 18.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // RoundedCornerShape(50) is a 50% corner radius, which turns the 22dp square badge
            // into a circle.
            Box(
                modifier =
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFC3F1D)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Я",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = interFontFamily,
                )
            }
            Text(
                text = stringResource(R.string.login_yandex),
                color = Color.White.copy(alpha = if (enabled) 0.94f else 0.45f),
                fontSize = 16.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        }
    }
}

/**
 * Secondary outlined action, used for resending the code, with a low-contrast fill and border.
 */
@Composable
private fun GhostButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val interaction = remember { MutableInteractionSource() }
    // padding(top) comes before clip and background, so the 12dp works as outer spacing rather
    // than as part of the tappable, filled area; the second padding sits inside.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(Corner16)
                .background(Color(0x0FFFFFFF))
                .border(1.dp, Color(0x33FFFFFF), Corner16)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color(0xE6FFFFFF),
            fontSize = 16.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
        )
    }
}

/**
 * Underlined centered text that acts as a link; unlike the buttons above, its clickable keeps the
 * default indication.
 */
@Composable
private fun LinkRow(
    text: String,
    onClick: () -> Unit,
) {
    // The 28dp top padding is applied before clickable, so that gap is part of the tap target as
    // well.
    Text(
        text = text,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 28.dp)
                .clickable(onClick = onClick),
        color = Color(0xE0FFFFFF),
        fontSize = 15.sp,
        fontFamily = interFontFamily,
        textDecoration = TextDecoration.Underline,
        textAlign = TextAlign.Center,
    )
}

/**
 * One shared 16dp shape is used for clipping and borders in the banners, fields and buttons, so
 * their corners match.
 */
private val Corner16 = RoundedCornerShape(16.dp)

/**
 * Four colour stops at fractions 0, 0.38, 0.72 and 1 along a diagonal that runs from (0,0) to a
 * fixed (1000,1400) pixel point. Past that point the last stop's colour extends under the default
 * clamp tile mode.
 */
private fun loginBackgroundBrush(): Brush =
    Brush.linearGradient(
        *arrayOf(
            0.0f to FlowChatLoginColors.bgStop0,
            0.38f to FlowChatLoginColors.bgStop1,
            0.72f to FlowChatLoginColors.bgStop2,
            1f to FlowChatLoginColors.bgStop3,
        ),
        start = Offset(0f, 0f),
        end = Offset(1000f, 1400f),
    )
