/*
 * Turns a per-item key lambda into an index lookup over a fixed timeline list.
 */
package com.prinevio.mobile.ui

internal class ChatScreenItemKey(
    private val key: Function1<ChatTimelineItem, Any>,
    private val items: List<ChatTimelineItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
