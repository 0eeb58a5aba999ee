/*
 * Builds a callback that stores msg in messageInfo, or does nothing when isManagerView is false.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

import com.prinevio.shared.api.MessageDto

internal fun MessageInfoSetter(
    isManagerView: Boolean,
    msg: MessageDto,
    messageInfo: MutableState<MessageDto?>,
): () -> Unit = {
    if (isManagerView) messageInfo.value = msg
}
