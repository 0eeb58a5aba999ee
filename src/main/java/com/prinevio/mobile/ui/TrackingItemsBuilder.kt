package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.prinevio.mobile.PrefsStore
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto

import kotlinx.coroutines.CoroutineScope

/**
 * Adapts the tracking list content to a plain (LazyListScope) -> Unit, so it can be passed
 * wherever a LazyColumn content lambda is expected. Each invocation forwards every stored field
 * unchanged, plus the receiving scope, to trackingListItems.
 */
internal class TrackingItemsBuilder(
    val simpleMode: Boolean,
    val tabOrders: List<OrderDto>,
    val loading: MutableState<Boolean>,
    val scope: CoroutineScope,
    val prefs: PrefsStore,
    val showRequest: Boolean,
    val onCreateRequest: () -> Unit,
    val onCallback: () -> Unit,
    val startHelperDismissed: MutableState<Boolean>,
    val error: MutableState<String?>,
    val activeOrders: MutableState<List<OrderDto>>,
    val archiveOrders: MutableState<List<OrderDto>>,
    val selectedTab: MutableState<Int>,
    val api: ApiClient,
    val onTabSelected: (Int) -> Unit,
    val onOpenOrder: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        trackingListItems(
            simpleMode = simpleMode,
            tabOrders = tabOrders,
            loading = loading,
            scope = scope,
            prefs = prefs,
            showRequest = showRequest,
            onCreateRequest = onCreateRequest,
            onCallback = onCallback,
            startHelperDismissed = startHelperDismissed,
            error = error,
            activeOrders = activeOrders,
            archiveOrders = archiveOrders,
            selectedTab = selectedTab,
            api = api,
            onTabSelected = onTabSelected,
            onOpenOrder = onOpenOrder,
            listScope = listScope,
        )
    }
}
