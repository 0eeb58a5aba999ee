/*
 * Loads one order by id, lets the user edit its basic fields, and saves them along with the
 * updatedAt value read at load time, so the server can refuse the save if the order changed in the
 * meantime. All form values live in remembered Compose state inside OrderEditScreen. load() fills
 * that state from api.orderDetail, and save() checks it locally before calling
 * api.updateOrderDetails. A LaunchedEffect keyed on orderId starts the first load. The Column then
 * shows a spinner, an error banner, a read-only notice or the form, depending on loading,
 * loadError and canEdit.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.AppSwitchRow
import com.prinevio.mobile.ui.theme.AppTextField
import com.prinevio.mobile.ui.theme.ButtonTone
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.ChoiceChipRow
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.ApiException
import com.prinevio.shared.api.UpdateOrderDetailsRequest
import kotlinx.coroutines.launch

/** Экран редактирования заявки: basic-поля по updatedAt optimistic lock. */

private val urgencyOptions = listOf(
    "ASAP" to "Особое внимание",
    "WEEK" to "Обычная",
    "NOT_URGENT" to "Не срочно",
)

/**
 * Each pair is a wire code and its label. The code is the selection value passed to ChoiceChipRow
 * and is sent as contactPreference; the label is only displayed.
 */
private val contactOptions = listOf(
    "CHAT" to "Чат",
    "PHONE" to "Телефон",
    "EMAIL" to "Email",
)

// The order detail shows urgency and contact codes with the same labels.
internal val urgencyLabels = urgencyOptions.toMap()
/**
 * Both maps come from the same lists as the chips, so an option added above gets its label in both
 * places.
 */
internal val contactLabels = contactOptions.toMap()

/**
 * onSaved runs after a successful save, and also from the Понятно and Отмена buttons with nothing
 * saved. The caller should treat it as leaving the screen, not as proof that a save happened.
 */
@Composable
fun OrderEditScreen(
    orderId: String,
    onSaved: () -> Unit,
) {
    val api = AppServices.api
    val scope = rememberCoroutineScope()

    // Starts true so the first frame shows the spinner before the LaunchedEffect has run load().
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // One slot holds load failures, local validation messages and save failures alike. Each new
    // load or save clears it before starting.
    var loadError by remember { mutableStateOf<String?>(null) }
    var canEdit by remember { mutableStateOf(false) }
    // The optimistic-lock token. It is set only by load() and sent unchanged as expectedUpdatedAt.
    // After a successful save the screen calls onSaved instead of reloading, so this value is
    // never refreshed here.
    var updatedAt by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var links by remember { mutableStateOf("") }
    // The WEEK and CHAT defaults match the fallbacks load() uses when the server returns null for
    // urgency or contactPreference.
    var urgency by remember { mutableStateOf("WEEK") }
    var contact by remember { mutableStateOf("CHAT") }
    var clientType by remember { mutableStateOf("PRIVATE") }
    var company by remember { mutableStateOf("") }
    var website by remember { mutableStateOf("") }
    var inn by remember { mutableStateOf("") }
    var nda by remember { mutableStateOf(false) }

    // Runs in the composition's coroutine scope, so leaving the screen cancels a pending fetch. It
    // is called from the LaunchedEffect and from the error banner's dismiss action.
    fun load() {
        scope.launch {
            loading = true
            loadError = null
            try {
                val order = api.orderDetail(orderId).order
                canEdit = order.canEditDetails
                updatedAt = order.updatedAt
                title = order.title
                description = order.description ?: ""
                // The list is joined into one multiline text field. save() splits it back by
                // lines, so each link is expected to sit on its own line.
                links = order.links.joinToString("\n")
                urgency = order.urgency ?: "WEEK"
                contact = order.contactPreference ?: "CHAT"
                clientType = order.clientType
                company = order.companyName ?: ""
                website = order.siteUrl ?: ""
                inn = order.inn ?: ""
                nda = order.confidentialityRequired
            } catch (_: Throwable) {
                loadError = "Не удалось загрузить заявку. Проверьте подключение."
            } finally {
                loading = false
            }
        }
    }

    // Keyed on orderId. A new id reloads and overwrites every field with the new order's data.
    LaunchedEffect(orderId) { load() }

    // The saving check stops a second submit while a request is in flight. Validation errors reuse
    // loadError and return before any network call is made.
    fun save() {
        if (saving) return
        if (title.isBlank()) {
            loadError = "Укажите заголовок заявки."
            return
        }
        if (clientType == "BUSINESS" && company.isBlank()) {
            loadError = "Для бизнеса укажите название компании."
            return
        }
        // Example: "a.com\n   \n b.com " becomes [a.com, b.com]. Blank lines do not count toward
        // the limit of 20.
        val linkList = links.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (linkList.size > 20) {
            loadError = "Можно указать не больше 20 ссылок."
            return
        }
        scope.launch {
            saving = true
            loadError = null
            try {
                // Blank optional text becomes null after trimming. companyName, siteUrl and inn
                // are sent even when clientType is PRIVATE, using whatever values the hidden
                // fields still hold.
                api.updateOrderDetails(
                    orderId,
                    UpdateOrderDetailsRequest(
                        expectedUpdatedAt = updatedAt,
                        title = title.trim(),
                        description = description.trim().ifBlank { null },
                        links = linkList,
                        urgency = urgency,
                        contactPreference = contact,
                        clientType = clientType,
                        companyName = company.trim().ifBlank { null },
                        siteUrl = website.trim().ifBlank { null },
                        inn = inn.trim().ifBlank { null },
                        confidentialityRequired = nda,
                    ),
                )
                // Reached only if the update call returned without throwing.
                onSaved()
            } catch (error: Throwable) {
                // order_changed means the server's updatedAt no longer matches expectedUpdatedAt.
                // Errors that are not an ApiException, and unknown codes, fall to the generic
                // message.
                loadError = when ((error as? ApiException)?.error) {
                    "order_changed" ->
                        "Данные устарели: заявку изменили. Вернитесь назад, обновите её и попробуйте снова."
                    "forbidden" ->
                        "Редактирование этой заявки сейчас недоступно."
                    else ->
                        "Не удалось сохранить изменения. Попробуйте ещё раз."
                }
            } finally {
                // Runs even after onSaved, so the button's loading state is always cleared.
                saving = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (loading) {
            CenteredLoading("Загружаем заявку…")
        } else {
            loadError?.let {
                // Passes load() as onDismiss only while canEdit is false, for example after a
                // failed first load. While the form is editable it passes null.
                ErrorBanner(it, onDismiss = if (canEdit) null else ({ load() }))
                Spacer(Modifier.height(16.dp))
            }

            when {
                // The order loaded fine but the server marked it not editable, so only a notice
                // and an exit button are shown.
                !canEdit && loadError == null -> {
                    AppCard {
                        androidx.compose.material3.Text(
                            "Редактирование доступно только пока заявку не взяли в работу.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = appColors.textSecondary,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    SecondaryButton("Понятно", onSaved)
                }
                // Not editable and an error is present: the banner above is the only content, and
                // its dismiss action can retry load().
                !canEdit -> Unit
                else -> {
                    Text("Основное", color = appColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    AppCard {
                        AppTextField(title, { title = it }, "Заголовок заявки *")
                        Spacer(Modifier.height(12.dp))
                        AppTextField(
                            description,
                            { description = it },
                            "Описание",
                            minLines = 3,
                        )
                        Spacer(Modifier.height(12.dp))
                        AppTextField(
                            links,
                            { links = it },
                            "Ссылки, по одной в строке",
                            minLines = 2,
                            keyboardType = KeyboardType.Uri,
                        )
                    }

                    Spacer(Modifier.height(20.dp))
                    Text("Оперативность и связь", color = appColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    AppCard {
                        // The chips write the selected code straight into state. Labels never
                        // reach the request.
                        ChoiceChipRow(urgencyOptions, urgency) { urgency = it }
                        Spacer(Modifier.height(12.dp))
                        ChoiceChipRow(contactOptions, contact) { contact = it }
                    }

                    Spacer(Modifier.height(20.dp))
                    Text("Клиент", color = appColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    AppCard {
                        ChoiceChipRow(
                            listOf("PRIVATE" to "Частное лицо", "BUSINESS" to "Бизнес"),
                            clientType,
                        ) { clientType = it }
                        // The company fields show only for BUSINESS. Switching back to PRIVATE
                        // hides them but keeps their values, which save() still sends.
                        if (clientType == "BUSINESS") {
                            Spacer(Modifier.height(14.dp))
                            AppTextField(company, { company = it }, "Компания")
                            Spacer(Modifier.height(12.dp))
                            AppTextField(website, { website = it }, "Сайт")
                            Spacer(Modifier.height(12.dp))
                            AppTextField(inn, { inn = it }, "ИНН")
                        }
                        Spacer(Modifier.height(8.dp))
                        AppSwitchRow(
                            "Конфиденциальность",
                            "Не передавать детали третьим лицам",
                            nda,
                        ) { nda = it }
                    }

                    Spacer(Modifier.height(24.dp))
                    // save() runs its checks synchronously on click. The button's loading flag
                    // follows saving until the request finishes.
                    PrimaryButton(
                        "Сохранить изменения",
                        onClick = { save() },
                        loading = saving,
                        tone = ButtonTone.Success,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Disabled while saving, so the user cannot leave through onSaved during a
                    // request. Outside a save it exits without sending anything.
                    SecondaryButton("Отмена", onSaved, enabled = !saving)
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** The urgency + contact-method chip groups. */
@Composable
private fun ColumnScope.OrderEditChoiceChipsContent(
    urgency: MutableState<String>,
    contact: MutableState<String>,
) {
    // These are the same two chip groups as the form's second card. Here the selections are read
    // from and written to the caller's MutableState objects instead of local delegated vars, and
    // the spacer between them is 14 dp rather than 12.
    ChoiceChipRow(
        urgencyOptions,
        urgency.value,
        { urgency.value = it },
    )
    Spacer(Modifier.height(14.dp))
    ChoiceChipRow(
        contactOptions,
        contact.value,
        { contact.value = it },
    )
}
