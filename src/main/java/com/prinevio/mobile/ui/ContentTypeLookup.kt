/*
 * Maps a list index to the content type of the order at that index.
 */
package com.prinevio.mobile.ui

import com.prinevio.shared.api.OrderDto

internal class ContentTypeLookup(private val contentType: (OrderDto) -> Any?, private val items: List<OrderDto>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
