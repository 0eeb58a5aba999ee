/*
 * Content-type lambda giving every timeline item the same null type.
 */
package com.prinevio.mobile.ui

internal object ChatScreenNullContentType : Function1<ChatTimelineItem, Nothing?> {
    override fun invoke(item: ChatTimelineItem): Nothing? = null
}
