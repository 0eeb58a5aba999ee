/*
 * Renders the tracking list's error row: a banner with the current message, whose retry reloads
 * both order lists through load using the same shared loading, error and list states.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TrackingScreenErrorItem(
    scope: CoroutineScope,
    api: ApiClient,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    activeOrders: MutableState<List<OrderDto>>,
    archiveOrders: MutableState<List<OrderDto>>,
) {
	// Requires a non-null error; a null value throws here.
	val localError = error.value!!
	// Keyed on scope and api, so the retry lambda is rebuilt only when one of them changes.
	val retry = remember(scope, api) {
		 { load(scope, loading, error, api, activeOrders, archiveOrders) }
	}
	com.prinevio.mobile.ui.theme.ErrorBanner(localError, onRetry = retry)
}
