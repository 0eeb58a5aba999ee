package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import com.prinevio.shared.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitOrderWithCallback(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    savedOrderId: MutableState<String?>,
    showDialog: MutableState<Boolean>,
    isValid: MutableState<Boolean>,
    hasChanges: MutableState<Boolean>,
    client: ApiClient,
    orderId: String,
    onDone: () -> Unit,
    deliveryDate: MutableState<String>,
    budget: MutableState<String>,
    priority: MutableState<String>,
    assignee: MutableState<String>,
    notes: MutableState<String>,
    attachments: MutableState<String>,
    tags: MutableState<String>,
) {
    scope.launch {
        isLoading.value = true
        // Clears any earlier error so a retry starts clean.
        errorMessage.value = null
        runCatching {
            // Sends only these fields. Unlike the full submit, blank notes, attachments and tags
            // become null.
            val request = PatchOrderRequest(
                deliveryAtIso = deliveryDate.value.ifBlank { null },
                budgetCents = budget.value.ifBlank { null }?.toLongOrNull()?.let { it * 100 },
                priority = priority.value,
                assignedToEmployeeUid = assignee.value.ifBlank { null },
                internalNotes = notes.value.ifBlank { null },
                attachments = attachments.value.ifBlank { null },
                tags = tags.value.ifBlank { null },
            )
            client.patchOrder(orderId, request)
        }.onSuccess {
            // The dialog and saved id are set before onDone runs.
            isLoading.value = false
            showDialog.value = true
            savedOrderId.value = orderId
            onDone()
        }.onFailure { e ->
            errorMessage.value = e.message ?: "Не удалось обновить заказ"
            errorLog("OrderEditScreen", "Submit order failed", e)
            isLoading.value = false
        }
    }
}
