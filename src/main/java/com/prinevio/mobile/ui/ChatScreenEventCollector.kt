/*
 * Applies websocket events for one chat to the screen's Compose states. Each event first updates
 * the connection label, then its type string picks a branch, and a missing or undecodable payload
 * does nothing. Server calls are wrapped in runCatching, so a failed read mark or dialog refetch
 * leaves state unchanged and collection goes on.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.DialogAttachment
import com.prinevio.shared.api.DialogDto
import com.prinevio.shared.api.MessageDeliveryEvent
import com.prinevio.shared.api.MessageDto
import com.prinevio.shared.api.WsEventDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenEventCollector(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val dialog: DialogDto,
    private val dialogIdOverride: String?,
    private val linkState: MutableState<String>,
    private val messagesState: MutableState<List<MessageDto>>,
    private val attachmentsState: MutableState<List<DialogAttachment>>,
    private val typingByPeerState: MutableState<Boolean>,
    private val dialogState: MutableState<DialogDto?>,
    private val searchResultsState: MutableState<List<MessageDto>>,
) : FlowCollector<WsEventDto> {
    override suspend fun emit(event: WsEventDto) {
        // Connection events carry the new link state, and a null payload counts as OFFLINE;
        // returning early keeps the ONLINE assignment below from overwriting it.
        if (event.type == "connection.state") {
            linkState.value = event.payload ?: "OFFLINE"
            return
        }
        // Any other event shows the socket is live, so the label flips to ONLINE even for
        // unrecognised types.
        linkState.value = "ONLINE"
        when (event.type) {
            "message.new" -> event.payload?.let(api::decodeMessage)?.let { message ->
                messagesState.appendMessage(attachmentsState, message)
                // Only a peer's message clears the typing indicator and marks the dialog read; the
                // user's own echoed messages change neither.
                if (message.senderId != api.session.user?.id) {
                    typingByPeerState.value = false
                    runCatching { api.markDialogRead(dialog.id) }
                }
            }
            "typing" -> event.payload?.let(api::decodeTyping)?.let { typing ->
                if (typing.dialogId == dialog.id) {
                    if (typing.userId != api.session.user?.id) typingByPeerState.value = typing.active
                }
            }
            "dialog.updated" -> runCatching { dialogState.value = api.dialog(dialog.id) }
            // Read receipts are only applied when the screen was opened for a specific dialog.
            "dialog.read" -> if (dialogIdOverride != null) event.payload?.let(api::decodeDialogRead)?.let { read ->
                if (read.readerId == dialogState.value?.clientId) {
                    // A MANAGER or ADMIN message whose createdAt is at or before readAt becomes
                    // read with that readAt; client messages and later staff messages keep their
                    // state.
                    messagesState.value = messagesState.value.map { message ->
                        if ((message.senderRole == "MANAGER" || message.senderRole == "ADMIN") &&
                            message.createdAt <= read.readAt
                        ) message.copy(read = true, readAt = read.readAt) else message
                    }
                }
            }
            "message.delivered" -> event.payload?.let(api::decodeDelivery)?.let { delivery ->
                messagesState.value = messagesState.value.markDelivered(delivery)
                // Search results are patched too, so they show the same delivery state.
                searchResultsState.value = searchResultsState.value.markDelivered(delivery)
            }
        }
    }

    private fun List<MessageDto>.markDelivered(delivery: MessageDeliveryEvent): List<MessageDto> =
        map {
            if (it.id == delivery.messageId) it.copy(
                delivered = true,
                deliveredAt = delivery.deliveredAt,
            ) else it
        }
}
