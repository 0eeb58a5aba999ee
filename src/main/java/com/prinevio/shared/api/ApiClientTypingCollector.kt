/*
 * Encodes each outgoing typing command with the client's JSON settings and writes it to the given
 * websocket as a single text frame.
 */
package com.prinevio.shared.api

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Sends each typing command as a text frame; send failures are ignored. */
internal class ApiClientTypingCollector(private val scope: CoroutineScope, private val webSocket: DefaultClientWebSocketSession, private val client: ApiClient) : FlowCollector<TypingCommand> {
    override suspend fun emit(value: TypingCommand) {
			// runCatching keeps a failed send from ending the collect that drives this collector.
			runCatching { webSocket.send(Frame.Text(client.json.encodeToString(TypingCommand.serializer(), value))) }
		}
}
