/*
 * Two Compose screens collect a request and submit it as an order through
 * AppServices.api.createOrder, then pass the new order's id to onCreated. ConsultationScreen takes
 * a free-text description, typed or dictated, plus contact and urgency choices. CallbackScreen
 * takes a phone number and an optional comment. Both need valid input, a checked consent box and a
 * session user before any network call, show one error string at a time in a banner, and set a
 * submitting flag around a coroutine from rememberCoroutineScope. The private ConsentRow and
 * ConsentDialog are shared: the row toggles consent, and its link opens the dialog, which only
 * closes.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.AppTextField
import com.prinevio.mobile.ui.theme.ChoiceChipRow
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.LocalSimpleMode
import com.prinevio.shared.api.CreateOrderRequest
import kotlinx.coroutines.launch

/**
 * Maps the three known serviceType codes to screen headings. The heading is also embedded in the
 * order title as "Консультация: <heading>".
 */
private val classifiedTitles = mapOf(
    "REPUTATION" to "Репутация",
    "SECURITY" to "Безопасность",
    "WEBSITE" to "Сайты"
)

/**
 * Renders the consultation form for one serviceType and creates an order when the button is
 * pressed. The order title, description, urgency and contact preference come from the state below.
 */
@Composable
fun ConsultationScreen(serviceType: String, onCreated: (String) -> Unit) {
    val api = AppServices.api
    val scope = rememberCoroutineScope()
    val simple = LocalSimpleMode.current
    // An unknown serviceType only falls back to the generic title. It is still sent unchanged as
    // serviceType.
    val title = classifiedTitles[serviceType] ?: "Консультация"
    // Raw text as typed; it is trimmed only when the request is built.
    var description by remember { mutableStateOf("") }
    // В простом режиме выбор скрыт. Дефолты: обычная оперативность, связь чатом.
    var urgency by remember { mutableStateOf("WEEK") }
    // Holds one of CHAT, PHONE or EMAIL. Unlike urgency, this value is sent as-is even in simple
    // mode, so a choice made before switching modes is kept.
    var preferred by remember { mutableStateOf("CHAT") }
    var consent by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    // A single message slot: each failed check or request replaces the previous message, and a new
    // attempt clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Drives the button's loading state and is reset in finally whatever the request's outcome.
    var submitting by remember { mutableStateOf(false) }

    // Checks run in a fixed order, description, consent, then session, and the first failure sets
    // error and returns before any coroutine starts.
    fun submit() {
        if (description.isBlank()) {
            error = "Опишите, что случилось."
            return
        }
        // A request is only built after consent is checked, so consentAccepted is always true
        // when sent.
        if (!consent) {
            error = "Нужно согласие на обработку данных."
            return
        }
        // The user is read at call time, so a session that ended after the screen opened is caught
        // here.
        val user = api.session.user ?: run {
            error = "Сессия истекла. Войдите снова."
            return
        }
        // State changes inside the coroutine are Compose state writes, so the banner and button
        // recompose as they happen.
        scope.launch {
            submitting = true
            error = null
            // In simple mode urgency is forced to WEEK whatever the state holds, so a choice made
            // before switching modes is ignored.
            try {
                val order = api.createOrder(
                    CreateOrderRequest(
                        clientId = user.id,
                        title = "Консультация: $title",
                        description = description.trim(),
                        serviceType = serviceType,
                        urgency = if (simple) "WEEK" else urgency,
                        contactPreference = preferred,
                        consentAccepted = true,
                        consentVersion = CONSENT_VERSION,
                    )
                )
                // This call sits inside try, so an exception thrown by the callback also ends in
                // the generic connection message.
                onCreated(order.id)
            } catch (e: Throwable) {
                // Any Throwable, whatever its cause, becomes the same user-facing text; the
                // exception itself is not shown or kept.
                error = "Не удалось отправить заявку. Проверьте подключение."
            } finally {
                submitting = false
            }
        }
    }

    // imePadding is applied before verticalScroll, so the scrollable area shrinks above the
    // keyboard and the lower fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = appColors.textPrimary)
        Spacer(Modifier.height(4.dp))
        Text(
            "Менеджер изучит вопрос и свяжется с вами. Ответим в течение 15 минут в рабочее время.",
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textSecondary,
        )
        Spacer(Modifier.height(20.dp))
        // Copying the delegated state into a local val allows the null check to smart-cast it for
        // ErrorBanner.
        val shownError = error
        if (shownError != null) {
            ErrorBanner(shownError)
            Spacer(Modifier.height(14.dp))
        }
        AppTextField(
            value = description,
            onValueChange = { description = it },
            label = "Что случилось?",
            placeholder = "Опишите ситуацию своими словами",
            singleLine = false,
            minLines = 5,
            maxLines = 10,
            imeAction = ImeAction.Done,
        )
        Spacer(Modifier.height(8.dp))
        // Appends dictated text with one space and drops blank parts. For example, description "
        // Течёт крыша " plus "срочно" becomes "Течёт крыша срочно", and an empty description plus
        // "срочно" gives just "срочно".
        VoiceInputButton(
            onTranscribed = { dictated ->
                description =
                    listOf(description.trim(), dictated).filter { it.isNotBlank() }.joinToString(" ")
            },
            label = "Надиктовать",
        )
        // In simple mode both choosers are hidden, and the current preferred and urgency values
        // stay in effect.
        if (!simple) {
            Spacer(Modifier.height(18.dp))
            Text("Как с вами связаться", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
            Spacer(Modifier.height(8.dp))
            ChoiceChipRow(
                options = listOf("CHAT" to "Чат", "PHONE" to "Телефон", "EMAIL" to "Email"),
                selected = preferred,
                onSelect = { preferred = it },
            )
            Spacer(Modifier.height(18.dp))
            Text("Оперативность", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
            Spacer(Modifier.height(8.dp))
            ChoiceChipRow(
                options = listOf("ASAP" to "Услуга \"Особое внимание\"", "WEEK" to "Обычная", "NOT_URGENT" to "Не срочно"),
                selected = urgency,
                onSelect = { urgency = it },
            )
        }
        Spacer(Modifier.height(18.dp))
        // The consent flag is owned here; the row only reports toggles and link taps upward.
        ConsentRow(consent, { consent = it }, onTextClick = { showConsent = true })
        Spacer(Modifier.height(20.dp))

        // The lambda is kept across recompositions unless a key changes. It still sees current
        // field values because submit reads the remembered state holders, not copies.
        val onSubmit = remember(api, scope, title, simple, serviceType, onCreated) {
            { submit() }
        }

        PrimaryButton("Отправить заявку", onClick = onSubmit, loading = submitting)
        Spacer(Modifier.height(24.dp))
    }

    // The dialog is placed outside the Column, so it is not part of the scrolling content.
    if (showConsent) ConsentDialog(onDismiss = { showConsent = false })
}

// Экран «Позвоните мне»: номер телефона и короткий комментарий.
@Composable
fun CallbackScreen(onCreated: (String) -> Unit) {
    val api = AppServices.api
    val scope = rememberCoroutineScope()
    // Номер предзаполняем из профиля, если вход уже был.
    val sessionUser = api.session.user
    // The prefill is read only on first composition; a phone number added to the profile later
    // does not overwrite this field.
    var phone by remember { mutableStateOf(sessionUser?.phone ?: "") }
    var comment by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text("Позвоните мне", style = MaterialTheme.typography.headlineSmall, color = appColors.textPrimary)
        Spacer(Modifier.height(4.dp))
        Text(
            "Оставьте номер — перезвоним в течение 15 минут в рабочее время.",
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textSecondary,
        )
        Spacer(Modifier.height(20.dp))
        val shownError = error
        if (shownError != null) {
            ErrorBanner(shownError)
            Spacer(Modifier.height(14.dp))
        }
        AppTextField(
            value = phone,
            onValueChange = { phone = it },
            label = "Телефон",
            placeholder = "+7 900 000-00-00",
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Next,
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = comment,
            onValueChange = { comment = it },
            label = "Коротко о вопросе (необязательно)",
            singleLine = false,
            minLines = 3,
            maxLines = 6,
            imeAction = ImeAction.Done,
        )
        Spacer(Modifier.height(18.dp))
        ConsentRow(consent, { consent = it }, onTextClick = { showConsent = true })
        Spacer(Modifier.height(20.dp))

        // Only api, scope and onCreated are keys. phone, comment and consent are read through
        // their state delegates each time the lambda runs, so their latest values are used.
        val onSubmit: () -> Unit = remember(api, scope, onCreated) {
            {
                // Counts digits only, ignoring spaces, dashes and the plus sign. "+7 900" has four
                // digits and is rejected, while "+7 900 000-00-00" has eleven and passes.
                if (phone.count { it.isDigit() } < 6) {
                    error = "Укажите номер телефона, чтобы мы могли позвонить."
                } else if (!consent) {
                    error = "Нужно согласие на обработку данных."
                } else {
                    // As in the consultation form, the session is checked at press time rather
                    // than when the screen opened.
                    val user = api.session.user
                    if (user == null) {
                        error = "Сессия истекла. Войдите снова."
                    } else {
                        scope.launch {
                            submitting = true
                            error = null
                            try {
                                // Привязываем заявку к аккаунту, описание собираем из номера и комментария.
                                val order = api.createOrder(
                                    CreateOrderRequest(
                                        clientId = user.id,
                                        title = "Позвоните мне",
                                        description = buildString {
                                            // The description always starts with the trimmed
                                            // number. A non-blank comment follows on a new line,
                                            // so with no comment the text is just "Телефон:
                                            // <number>".
                                            append("Телефон: ${phone.trim()}")
                                            if (comment.trim().isNotBlank()) append("\n${comment.trim()}")
                                        },
                                        serviceType = "CALLBACK",
                                        urgency = "ASAP",
                                        contactPreference = "PHONE",
                                        consentAccepted = true,
                                        consentVersion = CONSENT_VERSION,
                                    )
                                )
                                onCreated(order.id)
                            } catch (e: Throwable) {
                                error = "Не удалось отправить заявку. Проверьте подключение."
                            } finally {
                                submitting = false
                            }
                        }
                    }
                }
            }
        }

        // Every callback order is sent with serviceType CALLBACK, urgency ASAP and contact
        // preference PHONE; none of these can be changed on this screen.
        PrimaryButton("Жду звонка", onClick = onSubmit, loading = submitting)
        Spacer(Modifier.height(24.dp))
    }

    // Opened only by the link inside ConsentRow.
    if (showConsent) ConsentDialog(onDismiss = { showConsent = false })
}

/**
 * Shows the consent checkbox with a caption and a link to the data-handling dialog.
 */
@Composable
private fun ConsentRow(checked: Boolean, onChange: (Boolean) -> Unit, onTextClick: () -> Unit) {
    Column {
        Text("Полностью конфиденциально", style = MaterialTheme.typography.bodySmall, color = appColors.textMuted)
        Spacer(Modifier.height(8.dp))
        // The whole row is the toggle target with checkbox semantics, so tapping the caption also
        // flips consent.
        Row(
            modifier = Modifier.toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
            verticalAlignment = Alignment.Top,
        ) {
            // onCheckedChange is null, so the checkbox only draws the state; taps reach the row's
            // toggleable rather than a second handler.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = appColors.accent,
                    uncheckedColor = appColors.borderStrong,
                    checkmarkColor = appColors.onAccent,
                ),
            )
            // weight(1f) lets the caption take the width left after the checkbox and wrap instead
            // of pushing past the edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Я принимаю условия обработки персональных данных",
                    style = MaterialTheme.typography.bodyMedium,
                    color = appColors.textSecondary,
                )
                // The link has its own click handler, which opens the dialog through onTextClick
                // instead of changing the checkbox.
                TextButton(onClick = onTextClick, contentPadding = PaddingValues(0.dp)) {
                    Text("Как обрабатываются данные", style = MaterialTheme.typography.labelMedium, color = appColors.accent)
                }
            }
        }
    }
}

/**
 * Shows the data-handling text. Both the button and an outside dismissal call onDismiss, so the
 * dialog can only be closed and never changes consent.
 */
@Composable
private fun ConsentDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Понятно", color = appColors.accent) } },
        title = { Text("Полностью конфиденциально", color = appColors.textPrimary) },
        text = {
            Text(
                "Данные обрабатываются в соответствии с ФЗ-152: доступ ограничен практикой, передача третьим лицам — только с вашего согласия в случаях, предусмотренных законом.",
                style = MaterialTheme.typography.bodyMedium,
                color = appColors.textSecondary,
            )
        },
        containerColor = appColors.surfaceHigh,
    )
}
