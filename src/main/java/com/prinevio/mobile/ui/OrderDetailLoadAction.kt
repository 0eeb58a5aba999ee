/*
 * Wraps one order's load arguments as a no-argument function, so callers can trigger
 * loadOrderDetail without holding the scope, client or state holders.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDetailDto

import kotlinx.coroutines.CoroutineScope

class OrderDetailLoadAction(
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val orderId: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val detail: MutableState<OrderDetailDto?>
) : () -> Unit {
    /**
     * Each call forwards the same captured order id and state holders.
     */
    override fun invoke() {
        loadOrderDetail(scope, client, orderId, loading, error, detail)
    }
}
