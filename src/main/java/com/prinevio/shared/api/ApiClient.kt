package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class ApiClient(
    private val baseUrl: String,
    val session: ApiSession = ApiSession(),
) {
    /** Вызывается при истечении сессии, после её очистки. */
    var onSessionExpired: (() -> Unit)? = null

    var onTokensChanged: (() -> Unit)? = null

    val json = Json {
        // Unknown server fields are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    // ContentNegotiation с instance-json — он же используется response.body<T>() для REST.
    // Движок выбирается на платформе через httpEngineFactory().
    val http: HttpClient = HttpClient(httpEngineFactory()) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        // socketTimeout = 60 с: порог неактивности соединения.
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
        }
        defaultRequest { url(baseUrl) }
    }

    private val refreshMutex = Mutex()

    /** Поток исходящих typing-событий. */
    internal val typingOut = MutableSharedFlow<TypingCommand>(extraBufferCapacity = 8)

    /** Отправить typing-событие для диалога. */
    fun sendTyping(dialogId: String, active: Boolean) {
        // tryEmit never suspends. The result is ignored, so an event is silently lost when the
        // 8-slot buffer is full.
        typingOut.tryEmit(TypingCommand(dialogId = dialogId, active = active))
    }

    fun wsUrl(dialogId: String? = null, token: String? = null): String {
        val ws = baseUrl.replace("http://", "ws://").replace("https://", "wss://")
        val qs = listOfNotNull(dialogId?.let { "dialogId=$it" }, token?.let { "token=$it" })
            .joinToString("&")
        return if (qs.isEmpty()) "$ws/ws" else "$ws/ws?$qs"
    }

    // ---- внутренние хелперы ----

    private suspend inline fun <reified T> okOrThrow(resp: HttpResponse): T {
        if (resp.status.isSuccess()) return resp.body()
        // If the error body can't be parsed, the code falls back to "error" with a null message
        // instead of failing on the parse.
        val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
        throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
    }

    /** Сырой authorized-запрос с авто-рефрешем по 401. */
    private suspend fun authedRaw(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        val token = session.accessToken
        // The token sent here is kept so the 401 check below refers to the token that actually
        // failed, even if another call changes the session meanwhile.
        var resp = http.request {
            this.method = method
            url(baseUrl + path)
            configure()
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        // Only one retry is made. A second 401 is returned to the caller as is, and configure()
        // runs once per attempt, so it must be safe to repeat.
        if (resp.status == HttpStatusCode.Unauthorized) {
            if (refreshIfNeeded(token)) {
                resp = http.request {
                    this.method = method
                    url(baseUrl + path)
                    configure()
                    // The session is read again here to pick up the token set by the refresh.
                    session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
            }
        }
        return resp
    }

    /**
     * Authorized request: handles 401 via refresh and retry.
     * On success returns the body; on error throws ApiException.
     */
    private suspend inline fun <reified T> authed(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        noinline configure: HttpRequestBuilder.() -> Unit = {},
    ): T = okOrThrow(authedRaw(path, method, configure))

    private suspend fun throwIfError(resp: HttpResponse) {
        if (resp.status.isSuccess()) return
        val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
        throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
    }

    private fun expireSession() {
        // The session is cleared before the callback, so the handler already sees an empty
        // session.
        session.clear()
        onSessionExpired?.invoke()
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 2000L
    }
}
