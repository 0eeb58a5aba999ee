/*
 * Shows the current error as a banner item in a lazy list, whose retry action reruns load with the
 * same states to refetch both order lists.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ErrorBannerItem(scope: CoroutineScope, api: ApiClient, loading: MutableState<Boolean>, error: MutableState<String?>, activeOrders: MutableState<List<OrderDto>>, archiveOrders: MutableState<List<OrderDto>>) {
    // Requires error to hold a message; null throws here.
    val message = error.value!!
    ErrorBanner(message) { load(scope, loading, error, api, activeOrders, archiveOrders) }
}
