package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.decodeFromString

class ApiClient(
    private val baseUrl: String,
    val session: ApiSession,
    val http: HttpClient,
) {

    companion object

    /** Connects to the dialog websocket and emits decoded [WsEventDto]s. */
    fun eventsFlow(dialogId: String): Flow<WsEventDto> = flow {
        while (currentCoroutineContext().isActive) {
            // With no access token the flow emits OFFLINE once and completes instead of retrying.
            if (session.accessToken == null) {
                emit(
                    WsEventDto(
                        type = "connection.state",
                        connectionState = "OFFLINE",
                    ),
                )
                return@flow
            }
            emit(
                WsEventDto(
                    type = "connection.state",
                    connectionState = "CONNECTING",
                ),
            )
            // If no usable token can be obtained, retry every 2 seconds rather than connecting
            // unauthenticated.
            if (!ensureAccessToken()) {
                emit(
                    WsEventDto(
                        type = "connection.state",
                        connectionState = "OFFLINE",
                    ),
                )
                delay(2_000)
                continue
            }
            var authRejected = false
            // Connection failures are swallowed; the loop reports OFFLINE and reconnects.
            runCatching {
                http.webSocket(
                    request = {
                        val accessToken = session.accessToken
                        url(wsUrl(dialogId, accessToken))
                        if (accessToken != null) {
                            header(HttpHeaders.Authorization, "Bearer $accessToken")
                        }
                    },
                ) {
                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            // A frame that fails to decode throws into runCatching, which ends
                            // this connection; the loop then reports OFFLINE and reconnects.
                            emit(json.decodeFromString<WsEventDto>(frame.readText()))
                        }
                    }
                    // A policy-violation close code is treated as the server rejecting the token,
                    // so the token is refreshed before the next attempt.
                    if (closeReason.await()?.code == CloseReason.Codes.VIOLATED_POLICY.code) {
                        authRejected = true
                    }
                }
            }

            // Emitted after every connection ends, whether it closed normally or failed.
            emit(
                WsEventDto(
                    type = "connection.state",
                    connectionState = "OFFLINE",
                ),
            )
            if (authRejected) refreshIfNeeded(session.accessToken)
            delay(2_000)
        }
    }

    suspend fun logout() {
        // With no tokens there is nothing to revoke on the server, so only the local state is
        // cleared.
        if (session.accessToken == null && session.refreshToken == null) {
            session.clear()
            return
        }
        try {
            // Server-side failures are ignored; the local session is cleared regardless.
            runCatching {
                val accessToken = session.accessToken
                var response = http.post("$baseUrl/api/v1/auth/logout") {
                    contentType(ContentType.Application.Json)
                    setBody(LogoutRequest(refreshToken = session.refreshToken))
                    accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
                // Retry only once, and only if a refresh succeeded; the token that was sent is
                // passed in.
                if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(accessToken)) {
                    val authHeader = session.accessToken
                    response = http.post("$baseUrl/api/v1/auth/logout") {
                        contentType(ContentType.Application.Json)
                        setBody(LogoutRequest(refreshToken = session.refreshToken))
                        authHeader?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }
                }
                response.throwIfError()
            }
        } finally {
            // Runs even if the coroutine is cancelled during the request.
            session.clear()
        }
    }
}
