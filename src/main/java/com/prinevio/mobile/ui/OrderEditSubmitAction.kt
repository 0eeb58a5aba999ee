package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import com.prinevio.shared.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitOrder(
    scope: CoroutineScope,
    client: ApiClient,
    orderId: String,
    title: MutableState<String>,
    description: MutableState<String>,
    links: MutableState<String>,
    urgency: MutableState<String>,
    contact: MutableState<String>,
    address: MutableState<String>,
    deliveryDate: MutableState<String>,
    budget: MutableState<String>,
    priority: MutableState<String>,
    assignee: MutableState<String>,
    notes: MutableState<String>,
    attachments: MutableState<String>,
    tags: MutableState<String>,
    isSaving: MutableState<Boolean>,
) {
    scope.launch {
        // Set before the request starts so the screen can show progress while it runs.
        isSaving.value = true
        // A failed save is only logged; the saving flag is reset either way.
        runCatching {
            // Every field is sent, and blank text goes out as an empty string. Only the delivery
            // date and assignee turn blank into null.
            client.patchOrder(
                orderId,
                PatchOrderRequest(
                    title = title.value,
                    description = description.value,
                    references = links.value,
                    urgency = urgency.value,
                    contactMethod = contact.value,
                    address = address.value,
                    deliveryAtIso = deliveryDate.value.ifBlank { null },
                    budgetCents = budget.value.toBudgetCents(),
                    priority = priority.value,
                    assignedToEmployeeUid = assignee.value.ifBlank { null },
                    internalNotes = notes.value,
                    attachments = attachments.value,
                    tags = tags.value,
                ),
            )
        }.onFailure { e ->
            errorLog("OrderEditScreen", "Could not save order", e)
        }
        // Reached whether the patch succeeds or fails, because runCatching catches the error
        // first.
        isSaving.value = false
    }
}
