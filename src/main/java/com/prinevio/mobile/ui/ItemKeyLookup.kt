/*
 * Maps a list index to the key of the order at that index.
 */
package com.prinevio.mobile.ui

import com.prinevio.shared.api.OrderDto

internal class ItemKeyLookup(private val key: (OrderDto) -> Any, private val items: List<OrderDto>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
