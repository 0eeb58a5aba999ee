package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

import com.prinevio.shared.api.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps every argument of runConsultation so the call can be passed anywhere a plain () -> Unit is
 * expected.
 */
class ConsultationScreenLambda5(
    private val client: ApiClient,
    private val scope: CoroutineScope,
    private val users: MutableState<*>,
    private val listState: MutableState<*>,
    private val typingUsers: MutableState<*>,
    private val log: String,
    private val enabled: Boolean,
    private val subject: String,
    private val onOrderCreated: (String) -> Unit,
    private val created: MutableState<String?>,
    private val pendingOrderId: MutableState<String?>,
    private val scrollTick: MutableState<Int>
) : () -> Unit {
    /**
     * log, enabled and subject are fixed at construction, while the shared MutableState holders
     * give each call their current values.
     */
    override fun invoke() = runConsultation(client, scope, users, listState, typingUsers, log, enabled, subject, onOrderCreated, created, pendingOrderId, scrollTick)
}
