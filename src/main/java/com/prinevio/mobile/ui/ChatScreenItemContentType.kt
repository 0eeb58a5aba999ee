/*
 * Turns a per-item contentType lambda into an index lookup over a fixed timeline list.
 */
package com.prinevio.mobile.ui

internal class ChatScreenItemContentType(
    private val contentType: Function1<ChatTimelineItem, Any?>,
    private val items: List<ChatTimelineItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
