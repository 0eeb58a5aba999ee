/*
 * Runs a three-step removal request form in Compose. One RemovalDraft held in state is edited by
 * StepOne, StepTwo and StepThree through onDraftChange callbacks, restored from PrefsStore as
 * JSON, saved back after a short pause, and finally turned into a CreateOrderRequest. The step
 * index picks the header texts and which step composable is shown, and the bottom button either
 * validates the current step or submits on the last one. A picked file goes through readDocument,
 * is checked against MAX_DOCUMENT_BYTES and is uploaded before its returned descriptor is appended
 * to draft.documents. The error, uploading and submitting flags are shared by all of these paths
 * and shown in the banner and buttons.
 */
package com.prinevio.mobile.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.AppTextField
import com.prinevio.mobile.ui.theme.ChoiceChipRow
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.LocalSimpleMode
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.CreateOrderRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.FileNotFoundException

/**
 * Reads the document on the caller's dispatcher, rejects it when it is over the limit, and
 * otherwise uploads it as a DOCUMENT and appends the returned descriptor to the draft. The three
 * MutableState arguments let a caller pass in its own flags. The finally block clears uploading on
 * every exit, including the early return for an oversize file, and any Throwable from reading or
 * uploading becomes the generic message.
 */
private suspend fun uploadPickedDocument(
    context: Context,
    uri: Uri,
    api: ApiClient,
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<RemovalDraft>,
) {
    uploading.value = true
    error.value = null
    try {
        // Destructuring follows PickedDocument's constructor order: bytes, display name, MIME
        // type.
        val (bytes, fileName, mime) = readDocument(context, uri)
        // MAX_DOCUMENT_BYTES = 20,971,520 bytes. The whole file is read into memory before this
        // check.
        if (bytes.size > MAX_DOCUMENT_BYTES) {
            error.value = "Файл больше 20 МБ. Приложите документ меньшего размера."
            return
        }
        val dto = api.uploadMedia(bytes, fileName, mime, "DOCUMENT")
        // draft.value is read again after the upload, so edits made while the request was running
        // are kept.
        draft.value = draft.value.copy(documents = draft.value.documents + dto)
    } catch (e: Throwable) {
        error.value = "Не удалось приложить документ. Попробуйте ещё раз."
    } finally {
        uploading.value = false
    }
}

/**
 * Each option pairs the code stored in the draft and sent to the server with the Russian label
 * shown on its chip. ChoiceChipRow receives the whole list.
 */
private val sourceOptions = listOf(
    "SITE" to "Сайт",
    "SOCIAL" to "Соцсеть",
    "SEARCH" to "Поиск",
    "FORUM" to "Форум",
    "OTHER" to "Другое",
)
/**
 * ASAP is labelled as the special-attention service and WEEK as the normal option. WEEK is also
 * the value submit sends in simple mode.
 */
private val urgencyOptions = listOf(
    "ASAP" to "Услуга \"Особое внимание\"",
    "WEEK" to "Обычная",
    "NOT_URGENT" to "Не срочно",
)
private val contactOptions = listOf(
    "CHAT" to "Чат",
    "PHONE" to "Телефон",
    "EMAIL" to "Email",
)
/**
 * BUSINESS also turns on the company fields in StepTwo, the extra summary rows in StepThree and
 * the company-name check in validation.
 */
private val clientTypeOptions = listOf(
    "PRIVATE" to "Частное лицо",
    "BUSINESS" to "Бизнес",
)

/**
 * Looks up a label by its code and falls back to a dash when no option matches. For example,
 * labelOf(contactOptions, "PHONE") gives the phone label, while an unknown code such as "FAX"
 * gives "—".
 */
private fun labelOf(options: List<Pair<String, String>>, value: String): String =
    options.firstOrNull { it.first == value }?.second ?: "—"

/**
 * Мастер заявки на удаление: 3 шага с полосой прогресса и кнопками «Назад»/«Продолжить».
 *
 *  - Черновик читается из [PrefsStore] на старте и автосохраняется (с задержкой 500 мс)
 *    при каждом изменении.
 *  - Вложения — через `ActivityResultContracts.GetContent` → [readDocument].
 *  - Отправка — `ApiClient.createOrder` с типом услуги `"REMOVAL"`.
 */
@Composable
fun RemovalWizardScreen(onCreated: (orderId: String) -> Unit) {
    val context = LocalContext.current
    val client = AppServices.api
    val scope = rememberCoroutineScope()
    // Created once with the application context rather than the screen's context.
    val prefs = remember { PrefsStore(context.applicationContext) }
    // In simple mode the source and urgency choices are hidden, the urgency summary row is dropped
    // and submit sends urgency WEEK.
    val simple = LocalSimpleMode.current
    val scroll = rememberScrollState()

    var draft by remember { mutableStateOf(RemovalDraft()) }
    // Stays false until the stored draft has been read. The autosave effect checks it so that the
    // empty default draft is not written over the stored one before the restore finishes.
    var loaded by remember { mutableStateOf(false) }
    // Index of the visible step, from 0 to 2. Only the bottom buttons change it.
    var step by remember { mutableStateOf(0) }
    // The consent flag is not part of the draft, so it is never autosaved.
    var accepted by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // True while a file is being uploaded. It disables both the attach button and the bottom
    // button.
    var uploading by remember { mutableStateOf(false) }

    // Восстанавливаем черновик при старте.
    LaunchedEffect(Unit) {
        // A missing, blank or undecodable stored value leaves the default draft in place, because
        // runCatching swallows decode errors.
        prefs.removalDraft()?.takeIf { it.isNotBlank() }?.let { stored ->
            runCatching { draftJson.decodeFromString(RemovalDraft.serializer(), stored) }
                .getOrNull()?.let { draft = it }
        }
        // Set after the decode attempt whatever its outcome. This changes the autosave effect's
        // key and triggers the first save.
        loaded = true
    }
    // Автосохранение черновика с задержкой 500 мс.
    LaunchedEffect(draft, loaded) {
        if (!loaded) return@LaunchedEffect
        // Each change to draft restarts this effect and cancels the pending delay. Typing
        // therefore saves only once, 500 ms after the last keystroke.
        delay(500)
        prefs.saveRemovalDraft(draftJson.encodeToString(RemovalDraft.serializer(), draft))
    }
    // Скроллим вверх при смене шага — так новый набор полей сразу виден.
    LaunchedEffect(step) { scroll.scrollTo(0) }

    // GetContent delivers null when the user backs out of the picker, and in that case nothing
    // changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            uploading = true
            error = null
            try {
                // Reading runs on Dispatchers.IO because readDocument pulls the whole file into
                // memory. FileNotFoundException, or the IllegalStateException thrown by
                // readDocument, is handled by the catch below.
                val picked = withContext(Dispatchers.IO) { readDocument(context, uri) }
                // The check is strictly greater than, so a file of exactly 20 MiB is accepted.
                if (picked.bytes.size > MAX_DOCUMENT_BYTES) {
                    error = "Файл слишком большой (не больше 20 МБ)."
                } else {
                    val attachment = client.uploadMedia(picked.bytes, picked.name, picked.mime, "DOCUMENT")
                    // draft is read again after the upload returns, so edits made meanwhile
                    // survive. The new attachment goes to the end of the list.
                    draft = draft.copy(documents = draft.documents + attachment)
                }
            } catch (_: Throwable) {
                error = "Не удалось загрузить документ."
            } finally {
                uploading = false
            }
        }
    }

    // Проверяет обязательные поля текущего шага и переходит к следующему.
    fun validateAndNext() {
        // Clears the banner first so that a passed check leaves no stale message.
        error = null
        // Only steps 0 and 1 are checked here. On step 2 the bottom button calls submit instead of
        // this function.
        when (step) {
            0 -> {
                // The text is only checked for being blank and is not parsed as URLs, because a
                // plain description of the site is also accepted.
                if (draft.links.isBlank()) {
                    error = "Укажите хотя бы одну ссылку или опишите, где размещена информация."
                    return
                }
                step = 1
            }
            1 -> {
                if (draft.description.isBlank()) {
                    error = "Опишите, что нужно удалить."
                    return
                }
                // The company name is required only for BUSINESS. Site and INN stay optional.
                if (draft.clientType == "BUSINESS" && draft.companyName.isBlank()) {
                    error = "Для бизнес-заявки укажите название компании."
                    return
                }
                step = 2
            }
        }
    }

    fun submit() {
        // Consent is checked before the session and before any network call, so an unticked box
        // never launches the coroutine.
        if (!accepted) {
            error = "Нужно согласие на обработку данных."
            return
        }
        // A missing user stops here with a message, so no request is built without a clientId.
        val user = client.session.user ?: run {
            error = "Сессия истекла. Войдите снова."
            return
        }
        scope.launch {
            submitting = true
            error = null
            try {
                // Splits on line breaks, trims each line and drops blank ones. For example, "a\n
                // \n b " becomes ["a", "b"], which matches the count shown on the summary step.
                val links = draft.links.lines().map { it.trim() }.filter { it.isNotBlank() }
                // Optional text fields are trimmed and sent as null when blank. Company, site and
                // INN are sent whenever they are non-blank, even for PRIVATE, because switching
                // the client type does not clear them.
                val request = CreateOrderRequest(
                    clientId = user.id,
                    serviceType = "REMOVAL",
                    title = draft.description.trim(),
                    links = links,
                    sourceType = draft.sourceType,
                    urgency = if (simple) "WEEK" else draft.urgency,
                    contactPreference = draft.contactPreference,
                    clientType = draft.clientType,
                    companyName = draft.companyName.trim().takeIf { it.isNotBlank() },
                    siteUrl = draft.siteUrl.trim().takeIf { it.isNotBlank() },
                    inn = draft.inn.trim().takeIf { it.isNotBlank() },
                    confidentialityRequired = draft.confidentiality,
                    consentAccepted = accepted,
                    consentVersion = CONSENT_VERSION,
                    documents = draft.documents,
                )
                // If createOrder throws, the stored draft is left as it was and the user can retry
                // from the same step.
                val order = client.createOrder(request)
                // Черновик после успеха — очищаем, чтобы следующий вход начал с пустого мастера.
                prefs.saveRemovalDraft(null)
                // onCreated runs only after the stored draft has been cleared, and it receives the
                // id the server returned.
                onCreated(order.id)
            } catch (_: Throwable) {
                error = "Не удалось отправить заявку. Проверьте подключение и попробуйте ещё раз."
            } finally {
                // Reset in finally so the button's loading state ends on both success and failure.
                submitting = false
            }
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        // weight(1f) gives the scrolling column all the height the bottom bar leaves free. This
        // keeps the buttons pinned, while imePadding on the outer column lifts everything above
        // the keyboard.
        Column(
            Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // Прогресс: «Шаг N из 3» + тонкая полоса заполнения.
            Text(
                text = "Шаг ${step + 1} из 3",
                style = MaterialTheme.typography.labelMedium,
                color = appColors.accent,
            )
            Spacer(Modifier.height(8.dp))
            // The bar fills to (step + 1) / 3: about 0.33 on the first step, 0.67 on the second
            // and 1.0 on the last.
            LinearProgressIndicator(
                progress = { (step + 1) / 3f },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = appColors.accent,
                trackColor = appColors.surfaceHighest,
            )

            Spacer(Modifier.height(18.dp))
            Text(
                text = when (step) {
                    0 -> "Где размещена информация?"
                    1 -> if (simple) "Что нужно сделать?" else "Расскажите о задаче"
                    else -> "Проверьте и отправьте"
                },
                style = MaterialTheme.typography.headlineSmall,
                color = appColors.textPrimary,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = when (step) {
                    0 -> "Вставьте ссылки — по одной в строке. Если ссылки нет, опишите площадку."
                    1 -> "Чем подробнее опишете ситуацию, тем быстрее мы начнём."
                    else -> "Мы ответим в течение 15 минут в рабочее время."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = appColors.textSecondary,
            )
            Spacer(Modifier.height(18.dp))

            // The banner sits above the step's fields and is shared by validation, upload and
            // submit failures.
            error?.let {
                ErrorBanner(it)
                Spacer(Modifier.height(14.dp))
            }

            when (step) {
                0 -> StepOne(
                    draft = draft,
                    simple = simple,
                    uploading = uploading,
                    onDraftChange = { draft = it },
                    onAttach = { picker.launch("*/*") },
                    onRemoveDocument = { idx ->
                        draft = draft.copy(documents = draft.documents.filterIndexed { i, _ -> i != idx })
                    },
                )
                1 -> StepTwo(
                    draft = draft,
                    simple = simple,
                    onDraftChange = { draft = it },
                )
                else -> StepThree(
                    draft = draft,
                    simple = simple,
                    accepted = accepted,
                    onAcceptedChange = { accepted = it },
                    onViewConsent = { showConsent = true },
                )
            }

            Spacer(Modifier.height(24.dp))
        }

        // Навигация снизу — вне прокручиваемой области.
        HorizontalDivider(color = appColors.border)
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Back is hidden on the first step, so step never drops below 0. Pressing it clears
            // the banner and does not recheck the fields.
            val canBack = step > 0
            if (canBack) {
                SecondaryButton(
                    text = "Назад",
                    onClick = { error = null; step -= 1 },
                    modifier = Modifier.weight(1f),
                )
            }
            val isLast = step >= 2
            // Disabled during an upload. During a submit only loading is passed, so whether taps
            // are blocked then depends on PrimaryButton.
            PrimaryButton(
                text = if (isLast) "Отправить заявку" else "Продолжить",
                modifier = Modifier.weight(1f),
                enabled = !uploading,
                loading = submitting,
                onClick = {
                    if (!isLast) {
                        validateAndNext()
                    } else {
                        submit()
                    }
                },
            )
        }
    }

    // Диалог с текстом согласия на обработку персональных данных.
    if (showConsent) {
        // Both an outside tap and the confirm button only close the dialog. Reading the text does
        // not tick the consent box.
        AlertDialog(
            onDismissRequest = { showConsent = false },
            confirmButton = { TextButton(onClick = { showConsent = false }) { Text("Понятно") } },
            title = { Text("Положение о персональных данных", color = appColors.textPrimary) },
            text = {
                Text(
                    "Положение о персональных данных (ФЗ-152).\n\nЯ даю разрешение сайту  компании " +
                        "на автоматизированную и неавтоматизированную обработку моих персональных данных: " +
                        "сбор, запись, систематизацию, накопление, хранение, уточнение, использование, " +
                        "блокирование, удаление и уничтожение.\n\nЭкстренное удаление и иные платные услуги " +
                        "оказываются после оплаты.\n\nСогласие действительно в течение срока, необходимого " +
                        "для достижения целей обработки, если иное не предусмотрено законом.",
                    color = appColors.textSecondary,
                )
            },
            containerColor = appColors.surfaceHigh,
        )
    }
}

/**
 * Edits the links and source and lists the attached documents. Every change goes back as a new
 * draft copy through onDraftChange, and picking or removing files is left to the caller's
 * callbacks.
 */
@Composable
private fun StepOne(
    draft: RemovalDraft,
    simple: Boolean,
    uploading: Boolean,
    onDraftChange: (RemovalDraft) -> Unit,
    onAttach: () -> Unit,
    onRemoveDocument: (Int) -> Unit,
) {
    AppTextField(
        value = draft.links,
        onValueChange = { onDraftChange(draft.copy(links = it)) },
        label = "Ссылки на материалы",
        singleLine = false,
        minLines = 4,
        maxLines = 8,
        imeAction = ImeAction.Next,
        placeholder = "https://example.com/page\nhttps://social.example.com/post/123",
    )
    Spacer(Modifier.height(10.dp))
    // A transcription is appended as a new line after the trimmed links, so it counts as a
    // separate link. For example, "a" plus "b" gives "a\nb", while empty links plus "b" gives just
    // "b".
    VoiceInputButton(
        onTranscribed = { text ->
            val joined = listOf(draft.links.trim(), text).filter { it.isNotBlank() }.joinToString("\n")
            onDraftChange(draft.copy(links = joined))
        },
        label = "Добавить голосом",
    )

    // «Где размещено» (источник) — только в полном режиме.
    if (!simple) {
        Spacer(Modifier.height(18.dp))
        Text("Где размещено", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
        Spacer(Modifier.height(8.dp))
        ChoiceChipRow(sourceOptions, draft.sourceType) { onDraftChange(draft.copy(sourceType = it)) }
    }

    Spacer(Modifier.height(18.dp))
    Text("Документы", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
    Spacer(Modifier.height(4.dp))
    Text(
        "Скриншоты или файлы помогут быстрее разобраться. Необязательно.",
        style = MaterialTheme.typography.bodySmall,
        color = appColors.textSecondary,
    )
    Spacer(Modifier.height(8.dp))
    SecondaryButton(
        text = if (uploading) "Загружаем…" else "Приложить документ",
        onClick = onAttach,
        enabled = !uploading,
        loading = uploading,
    )
    // Items are labelled only by position, so removing the first one renames the second to
    // Документ 1.
    draft.documents.forEachIndexed { idx, doc ->
        Spacer(Modifier.height(8.dp))
        Surface(shape = RoundedCornerShape(10.dp), color = appColors.surfaceHigh, border = BorderStroke(1.dp, appColors.border)) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp), tint = appColors.textSecondary)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("Документ ${idx + 1}", style = MaterialTheme.typography.bodyMedium, color = appColors.textPrimary)
                    // sizeBytes may be null, in which case the generic word for file is shown.
                    Text(formatSize(doc.sizeBytes), style = MaterialTheme.typography.bodySmall, color = appColors.textMuted)
                }
                IconButton(onClick = { onRemoveDocument(idx) }) { Icon(Icons.Outlined.Close, "Убрать", tint = appColors.textMuted) }
            }
        }
    }
}

/**
 * Edits the description, applicant type and business details, contact and urgency choices, and the
 * confidentiality flag, each through a new draft copy.
 */
@Composable
private fun StepTwo(
    draft: RemovalDraft,
    simple: Boolean,
    onDraftChange: (RemovalDraft) -> Unit,
) {
    AppTextField(
        value = draft.description,
        onValueChange = { onDraftChange(draft.copy(description = it)) },
        label = if (simple) "Что случилось?" else "Что нужно удалить",
        singleLine = false,
        minLines = 4,
        maxLines = 8,
        imeAction = ImeAction.Done,
        placeholder = "Например: на сайте опубликована статья с моими данными. Прошу её удалить.",
    )
    Spacer(Modifier.height(10.dp))
    // Dictated text is joined to the description with a space rather than a line break.
    VoiceInputButton(
        onTranscribed = { text ->
            val joined = listOf(draft.description.trim(), text).filter { it.isNotBlank() }.joinToString(" ")
            onDraftChange(draft.copy(description = joined))
        },
        label = "Надиктовать",
    )

    Spacer(Modifier.height(18.dp))
    Text("Кто обращается", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
    Spacer(Modifier.height(8.dp))
    ChoiceChipRow(clientTypeOptions, draft.clientType) { onDraftChange(draft.copy(clientType = it)) }
    // Business fields are shown only for BUSINESS, but their values stay in the draft after
    // switching back.
    if (draft.clientType == "BUSINESS") {
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = draft.companyName,
            onValueChange = { onDraftChange(draft.copy(companyName = it)) },
            label = "Название компании",
            imeAction = ImeAction.Next,
            placeholder = "ООО «Пример»",
        )
        Spacer(Modifier.height(10.dp))
        AppTextField(
            value = draft.siteUrl,
            onValueChange = { onDraftChange(draft.copy(siteUrl = it)) },
            label = "Сайт компании (необязательно)",
            imeAction = ImeAction.Next,
            placeholder = "https://example.com",
        )
        Spacer(Modifier.height(10.dp))
        AppTextField(
            value = draft.inn,
            onValueChange = { onDraftChange(draft.copy(inn = it)) },
            label = "ИНН (необязательно)",
            imeAction = ImeAction.Next,
            placeholder = "1234567890",
        )
    }

    Spacer(Modifier.height(18.dp))
    Text("Как с вами связаться?", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
    Spacer(Modifier.height(8.dp))
    ChoiceChipRow(contactOptions, draft.contactPreference) { onDraftChange(draft.copy(contactPreference = it)) }

    // Urgency chips are hidden in simple mode, and submit then sends WEEK whatever value is
    // stored.
    if (!simple) {
        Spacer(Modifier.height(18.dp))
        Text("Оперативность", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
        Spacer(Modifier.height(8.dp))
        ChoiceChipRow(urgencyOptions, draft.urgency) { onDraftChange(draft.copy(urgency = it)) }
    }

    Spacer(Modifier.height(18.dp))
    // Вся строка переключает признак конфиденциальности.
    Row(
        Modifier.fillMaxWidth().toggleable(
            value = draft.confidentiality,
            role = Role.Checkbox,
            onValueChange = { onDraftChange(draft.copy(confidentiality = it)) },
        ),
        verticalAlignment = Alignment.Top,
    ) {
        // onCheckedChange is null, so the box itself takes no clicks. The toggleable row handles
        // them and supplies the checkbox role.
        Checkbox(
            checked = draft.confidentiality,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = appColors.accent,
                uncheckedColor = appColors.borderStrong,
                checkmarkColor = appColors.onAccent,
            ),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Нужна конфиденциальность (NDA/ограниченный доступ к деталям заявки)",
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textSecondary,
        )
    }
}

/**
 * Shows a read-only summary of the draft and the consent checkbox. The consent state and the
 * dialog are owned by the caller.
 */
@Composable
private fun StepThree(
    draft: RemovalDraft,
    simple: Boolean,
    accepted: Boolean,
    onAcceptedChange: (Boolean) -> Unit,
    onViewConsent: () -> Unit,
) {
    AppCard {
        Text("Проверьте заявку", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
        Spacer(Modifier.height(12.dp))
        // Counts non-blank lines the same way submit filters them, so "a\n\n b" gives 2.
        val linksCount = draft.links.lines().count { it.isNotBlank() }
        SummaryRow("Ссылок", linksCount.toString())
        HorizontalDivider(color = appColors.border)
        SummaryRow("Документов", draft.documents.size.toString())
        HorizontalDivider(color = appColors.border)
        SummaryRow("Тип заявителя", labelOf(clientTypeOptions, draft.clientType))
        if (draft.clientType == "BUSINESS") {
            HorizontalDivider(color = appColors.border)
            // The company row always appears for BUSINESS, with a dash when the name is empty.
            // Site and INN rows appear only when they are filled.
            SummaryRow("Компания", draft.companyName.ifBlank { "—" })
            if (draft.siteUrl.isNotBlank()) {
                HorizontalDivider(color = appColors.border)
                SummaryRow("Сайт", draft.siteUrl)
            }
            if (draft.inn.isNotBlank()) {
                HorizontalDivider(color = appColors.border)
                SummaryRow("ИНН", draft.inn)
            }
        }
        HorizontalDivider(color = appColors.border)
        SummaryRow("Связь", labelOf(contactOptions, draft.contactPreference))
        if (!simple) {
            HorizontalDivider(color = appColors.border)
            SummaryRow("Оперативность", labelOf(urgencyOptions, draft.urgency))
        }
        HorizontalDivider(color = appColors.border)
        SummaryRow("Конфиденциальность", if (draft.confidentiality) "Да" else "Нет")
    }

    Spacer(Modifier.height(16.dp))
    // Согласие на обработку данных обязательно для отправки; текст открывается в диалоге.
    Text("Подтверждение — обязательно", style = MaterialTheme.typography.bodySmall, color = appColors.textMuted)
    Spacer(Modifier.height(8.dp))
    // The policy link is a separate TextButton that reports through onViewConsent, while the row
    // itself toggles consent.
    Row(
        Modifier.toggleable(value = accepted, role = Role.Checkbox, onValueChange = onAcceptedChange),
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(
            checked = accepted,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = appColors.accent,
                uncheckedColor = appColors.borderStrong,
                checkmarkColor = appColors.onAccent,
            ),
        )
        Column(Modifier.weight(1f)) {
            Text("Я принимаю условия обработки персональных данных.", style = MaterialTheme.typography.bodyMedium, color = appColors.textSecondary)
            TextButton(onClick = onViewConsent, contentPadding = PaddingValues(0.dp)) { Text("Положение о персональных данных") }
        }
    }
}

/**
 * Puts the label in a fixed 120 dp column and gives the value the remaining width, so a long value
 * wraps instead of pushing the label aside.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = appColors.textMuted, modifier = Modifier.width(120.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium, color = appColors.textPrimary, modifier = Modifier.weight(1f))
    }
}

/**
 * Draws a divider line with 10 dp of space above and below it.
 */
@Composable
private fun Divider() {
    Spacer(Modifier.height(10.dp))
    HorizontalDivider(color = appColors.border)
    Spacer(Modifier.height(10.dp))
}

/**
 * ignoreUnknownKeys lets stored JSON with keys that RemovalDraft lacks still decode.
 * encodeDefaults writes every field, even one that still has its default value.
 */
private val draftJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * 20 * 1024 * 1024. Both upload paths compare with strict greater-than, so a file of exactly this
 * size passes.
 */
private const val MAX_DOCUMENT_BYTES = 20 * 1024 * 1024

/**
 * Values below 1024 print as bytes, values below 1 MiB as whole kilobytes by integer division, and
 * larger ones as megabytes with one decimal. For example, 1536 gives "1 КБ" and 5,242,880 gives
 * "5.0 МБ", with the decimal separator taken from the default locale.
 */
private fun formatSize(bytes: Long?): String = when {
    bytes == null -> "файл"
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> "${"%.1f".format(bytes / 1024.0 / 1024.0)} МБ"
}

// Читает выбранный файл целиком: имя из провайдера, MIME-тип и содержимое.
@Throws(FileNotFoundException::class)
internal fun readDocument(context: Context, uri: Uri): PickedDocument {
    val resolver = context.contentResolver
    // The display name comes from the provider's first row. A null cursor, an empty cursor or a
    // blank name all fall back to "document".
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }?.takeIf { it.isNotBlank() } ?: "document"
    // A file with no known type is sent as generic binary.
    val mimeType = resolver.getType(uri) ?: "application/octet-stream"
    // The whole stream is read into memory. A provider that returns no stream makes this throw
    // IllegalStateException rather than the declared FileNotFoundException.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("cannot read document")
    return PickedDocument(bytes, name, mimeType)
}
