/*
 * Wraps one queued send in a suspend block for a coroutine scope, passing the send and the
 * screen's shared state to dispatch.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.DialogAttachment
import com.prinevio.shared.api.DialogDto
import com.prinevio.shared.api.MessageDto

import kotlinx.coroutines.CoroutineScope

/**
 * Calling this runs nothing; dispatch runs only once the returned block is launched. The captured
 * state holders are read and written at that point, so dispatch sees their contents at run time
 * rather than at this call.
 */
internal fun QueuedSendDispatcher(
    send: QueuedSend,
    api: ApiClient,
    dialog: MutableState<DialogDto?>,
    error: MutableState<String>,
    queue: MutableState<List<QueuedSend>>,
    sending: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    lastSendAtMs: MutableState<Long>,
    draft: MutableState<String>,
    lastUploadAtMs: MutableState<Long>,
    pendingVoice: MutableState<RecordedVoice?>,
    activeVoiceKey: MutableState<String?>,
    messages: MutableState<List<MessageDto>>,
    attachments: MutableState<List<DialogAttachment>>,
): suspend CoroutineScope.() -> Unit = {
    dispatch(
        api = api,
        dialog = dialog,
        error = error,
        queue = queue,
        sending = sending,
        uploading = uploading,
        lastSendAtMs = lastSendAtMs,
        draft = draft,
        lastUploadAtMs = lastUploadAtMs,
        pendingVoice = pendingVoice,
        activeVoiceKey = activeVoiceKey,
        messages = messages,
        attachments = attachments,
        queued = send,
    )
}
