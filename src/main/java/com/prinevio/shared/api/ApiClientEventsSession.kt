/*
 * Runs one events websocket session. It reports ONLINE, forwards outgoing typing in a child
 * coroutine, and relays decoded server events until the socket closes. An "error" event instead
 * sets the shared rejected flag for the caller.
 */
package com.prinevio.shared.api

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class ApiClientEventsSession(private val collector: FlowCollector<WsEventDto>, private val rejected: Ref.BooleanRef, private val client: ApiClient) {

    suspend operator fun invoke(session: DefaultClientWebSocketSession) {
        collector.emit(WsEventDto("connection.state", "ONLINE"))
				// Forward this client's typing to the server until the incoming loop ends.
        val out = session.launch {
					client.typingOut.collect(ApiClientTypingCollector(this, session, client))
				}
				try {
        for (frame in session.incoming) {
            if (frame !is Frame.Text) continue
            // Payloads that fail to decode are skipped without ending the session.
            val event = runCatching { client.json.decodeFromString(WsEventDto.serializer(), frame.readText()) }.getOrNull()
            if (event != null) {
							if (event.type == "error") {
								rejected.element = true
								break
							}
							collector.emit(event)
						}
        }
        } finally {
					// The finally block stops the typing forwarder on break, close or exception.
					out.cancel()
				}
    }
}
