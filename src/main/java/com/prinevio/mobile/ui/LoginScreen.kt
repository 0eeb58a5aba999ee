/*
 * Renders one screen that either logs in with an email-or-login identifier and a password or
 * registers a private or business account. All form values live in remembered Compose state inside
 * LoginScreen. The local submit function checks the required fields, sets the loading flag and
 * launches a coroutine that calls register or login on the shared API client. On success it calls
 * onLoggedIn. On failure it turns the thrown error into a user-facing message through
 * loginErrorMessage. The submit button's enabled condition mirrors submit's early returns, and the
 * password field's Done action calls submit, so both entry points share the same checks.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.AppTextField
import com.prinevio.mobile.ui.theme.ChoiceChipRow
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.ApiException
import com.prinevio.shared.api.RegisterRequest

import kotlinx.coroutines.launch

/**
 * Specific ApiException error strings are tested before status codes, so branch order decides the
 * message. For example, code 409 with error "login_taken" gets the login-taken text and not the
 * email-taken text, and code 400 with "invalid_login" gets the login-format text and not the
 * generic 400 checklist.
 */
private fun loginErrorMessage(t: Throwable): String {
    // The safe cast gives null for any throwable that is not an ApiException, which makes every
    // comparison below false and sends such failures to the connection message in the else branch.
    val ex = t as? ApiException
    return when {
        ex?.error == "identifier_required" -> "Введите email или логин."
        ex?.error == "invalid_login" -> "Логин: 3–32 символа: a-z, 0-9, _, ., -."
        ex?.error == "login_taken" -> "Аккаунт с таким логином уже существует. Выберите другой логин."
        ex?.error == "account_blocked" -> "Аккаунт заблокирован. Обратитесь в поддержку."
        // Either test is enough: error "invalid_credentials" lands here whatever its code, and
        // code 401 lands here whatever its error string, unless an earlier error string matched.
        ex?.code == 401 || ex?.error == "invalid_credentials" ->
            "Неверный email/логин или пароль. Проверьте данные и попробуйте снова."
        ex?.code == 409 || ex?.error == "email_taken" ->
            "Аккаунт с таким email уже существует. Попробуйте войти."
        // A 400 whose error string matched none of the branches above gets the general checklist,
        // which also names the four-character password minimum.
        ex?.code == 400 ->
            "Проверьте введённые данные: email, логин, пароль (минимум 4 символа), имя и сведения об аккаунте."
        else -> "Не удалось подключиться к серверу. Проверьте соединение и повторите попытку."
    }
}

/**
 * onLoggedIn is called only after a register or login call returns without throwing; the screen
 * does no navigation of its own.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // Prefill with the session user's login, falling back to their email
    val last = AppServices.api.session.user
    val initialIdentifier = last?.login?.takeIf { it.isNotBlank() } ?: last?.email.orEmpty()
    // remember has no keys, so the prefill is computed once; a later change to the session user
    // does not reset what the user typed.
    var identifier by remember { mutableStateOf(initialIdentifier) }
    var email by remember { mutableStateOf("") }
    var loginField by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var modeRegister by remember { mutableStateOf(false) }
    // The same "PRIVATE" and "BUSINESS" strings serve as chip values, drive which fields are shown
    // and are sent as clientType on register.
    var accountType by remember { mutableStateOf("PRIVATE") }
    // Company fields keep their text when the type switches back to PRIVATE; submit only sends
    // them while businessContact is true.
    var companyName by remember { mutableStateOf("") }
    var companySite by remember { mutableStateOf("") }
    var companyInn by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val api = AppServices.api
    val focusManager = LocalFocusManager.current

    fun submit() {
        val trimmedIdentifier = identifier.trim()
        val trimmedEmail = email.trim()
        val trimmedLogin = loginField.trim()
        val trimmedName = name.trim()
        // In login mode this is false even if accountType is still "BUSINESS" from an earlier
        // register attempt, so stale company data is ignored.
        val businessContact = modeRegister && accountType == "BUSINESS"
        val trimmedCompany = companyName.trim()
        // The password is checked for blankness but never trimmed, so it is sent exactly as typed.
        // The loading check stops a second request while one is in flight.
        if (loading || password.isBlank()) return
        if (!modeRegister && trimmedIdentifier.isBlank()) return
        // Site and INN are optional and never block submission; only the company name is required,
        // and only for business accounts.
        if (modeRegister && (trimmedEmail.isBlank() || trimmedLogin.isBlank() || trimmedName.isBlank())) return
        if (businessContact && trimmedCompany.isBlank()) return
        // Focus is cleared before the request so that no field stays active while the screen is
        // loading.
        focusManager.clearFocus()
        // The state is set before the coroutine starts, so a second tap or Done that comes before
        // it runs already meets the loading guard.
        loading = true; error = null
        // The scope from rememberCoroutineScope belongs to this composition, so the request
        // coroutine is cancelled if the screen leaves composition.
        scope.launch {
            try {
                if (modeRegister) {
                    // Optional company fields become null rather than empty strings when blank or
                    // when the account is not business; for example, an INN of "  " is sent as
                    // null.
                    api.register(
                        RegisterRequest(
                            email = trimmedEmail,
                            login = trimmedLogin,
                            password = password,
                            displayName = trimmedName,
                            clientType = accountType,
                            companyName = trimmedCompany.takeIf { businessContact && it.isNotBlank() },
                            siteUrl = companySite.trim().takeIf { businessContact && it.isNotBlank() },
                            inn = companyInn.trim().takeIf { businessContact && it.isNotBlank() }
                        ))
                } else api.login(trimmedIdentifier, password)
                // This is reached only when the call did not throw, and it runs before the finally
                // block clears loading.
                onLoggedIn()
            } catch (e: Throwable) {
                // Every throwable, not only API errors, is shown as a banner; loginErrorMessage
                // picks the text.
                error = loginErrorMessage(e)
            } finally {
                // Loading is cleared on both success and failure, so the button becomes usable
                // again after an error.
                loading = false
            }
        }
    }

    // Safe-drawing insets and IME padding are applied before verticalScroll, so the scrollable
    // area shrinks above the keyboard. The padding after the scroll modifier lies inside the
    // scrolled content, and Center arrangement only matters when the content is shorter than the
    // viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header is a small rounded square in the accent colour placed beside the bold title
        // text.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(appColors.accent)
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "//del-info",
                color = appColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Сервисный центр",
            color = appColors.textSecondary,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(32.dp))

        // The card's title, subtitle, fields and button label all switch on modeRegister.
        AppCard(contentPadding = PaddingValues(20.dp)) {
            Text(
                text = if (modeRegister) "Создать аккаунт" else "Вход в аккаунт",
                color = appColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (modeRegister)
                    "Зарегистрируйтесь, чтобы отслеживать заявки и переписываться с поддержкой."
                else "Войдите, чтобы проверить статус заявок и продолжить диалог.",
                color = appColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(20.dp))
            // Register mode asks for name, email and login in that order; each Next action moves
            // focus down to the following field.
            if (modeRegister) {
                AppTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = "Имя",
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    placeholder = "Например, Иван Петров"
                )
                Spacer(Modifier.height(14.dp))
                AppTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = "Email",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    placeholder = "you@example.com"
                )
                Spacer(Modifier.height(14.dp))
                AppTextField(
                    value = loginField,
                    onValueChange = { loginField = it },
                    label = "Логин",
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    placeholder = "ivan_petrov"
                )
                Spacer(Modifier.height(6.dp))
                // This format hint uses the same wording as the invalid_login message, so the hint
                // and the server error read alike.
                Text(
                    text = "3–32 символа: a-z, 0-9, _, ., -",
                    color = appColors.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "Аккаунт от чьего лица",
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(8.dp))
                // The first element of each pair is the value compared with accountType and stored
                // through onSelect; the second is the visible label.
                ChoiceChipRow(
                    options = listOf("PRIVATE" to "Физическое лицо", "BUSINESS" to "Бизнес"),
                    selected = accountType,
                    onSelect = { accountType = it }
                )
                Spacer(Modifier.height(14.dp))
                // Company fields appear only for business accounts, matching the condition that
                // submit and the button use to require the company name.
                if (accountType == "BUSINESS") {
                    AppTextField(
                        value = companyName,
                        onValueChange = { companyName = it },
                        label = "Название компании",
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                        onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                        placeholder = "ООО «Пример»"
                    )
                    Spacer(Modifier.height(14.dp))
                    AppTextField(
                        value = companySite,
                        onValueChange = { companySite = it },
                        label = "Сайт компании (необязательно)",
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                        onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                        placeholder = "example.ru"
                    )
                    Spacer(Modifier.height(14.dp))
                    AppTextField(
                        value = companyInn,
                        onValueChange = { companyInn = it },
                        label = "ИНН (необязательно)",
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                        onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                        placeholder = "10 или 12 цифр"
                    )
                    Spacer(Modifier.height(14.dp))
                }
            }
            // The identifier field appears only in login mode but keeps its value while the user
            // is in register mode.
            if (!modeRegister) {
                AppTextField(
                    value = identifier,
                    onValueChange = { identifier = it },
                    label = "Email или логин",
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    placeholder = "you@example.com или логин"
                )
                Spacer(Modifier.height(14.dp))
            }
            // The password field is shared by both modes. Done calls submit directly and bypasses
            // the button's enabled flag, so submit must repeat the same guards itself.
            AppTextField(
                value = password,
                onValueChange = { password = it },
                label = "Пароль",
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                onImeAction = { submit() },
                isPassword = true,
                passwordVisible = passwordVisible,
                onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                placeholder = if (modeRegister) "Минимум 4 символа" else null
            )
            if (error != null) {
                Spacer(Modifier.height(16.dp))
                // The non-null assertion is needed because error is a delegated state property,
                // which Kotlin cannot smart-cast after the null check.
                ErrorBanner(error!!)
            }
            Spacer(Modifier.height(22.dp))
            // The enabled condition matches submit's guards: isNotBlank on the raw text equals a
            // non-blank trimmed value. Loading is passed separately, and submit's own loading
            // guard blocks taps made while a request runs.
            PrimaryButton(
                text = if (modeRegister) "Создать аккаунт" else "Войти",
                onClick = { submit() },
                enabled = password.isNotBlank() &&
                    if (modeRegister) {
                        email.isNotBlank() && loginField.isNotBlank() && name.isNotBlank() &&
                            (accountType != "BUSINESS" || companyName.isNotBlank())
                    } else identifier.isNotBlank(),
                loading = loading
            )
            Spacer(Modifier.height(8.dp))
            // Switching mode clears any error banner but keeps every typed value, including the
            // password.
            TextButton(
                onClick = { modeRegister = !modeRegister; error = null },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (modeRegister) "Уже есть аккаунт? Войти" else "Нет аккаунта? Создать",
                    color = appColors.accent,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        // The footer is static text placed below the card and does not change with the mode or the
        // loading state.
        Text(
            text = "Полностью конфиденциально · Безопасное соединение",
            color = appColors.textMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
