/*
 * Wraps a Ktor HttpClient for the app's REST and websocket backend, keeping tokens and the current
 * user in a shared ApiSession. Login, register and refresh post JSON, apply the returned
 * AuthResponse to the session and then fire onTokensChanged. Most other calls capture the access
 * token, send it as a Bearer header, and on a 401 pass that captured token to refreshIfNeeded,
 * then resend once with whatever token the session holds afterwards. refreshIfNeeded runs under a
 * mutex and compares tokens, so concurrent 401s lead to a single refresh; a missing refresh token
 * or a 401 from the refresh endpoint clears the session and fires onSessionExpired. eventsFlow
 * loops over websocket connections, emits connection.state events and reconnects after a fixed
 * pause.
 */
package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.date.getTimeMillis
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json

/**
 * baseUrl is joined with absolute paths such as /api/v1/orders by plain concatenation, so a
 * trailing slash on it would yield a double slash; session is read before each request and written
 * by auth calls, me() and logout().
 */
class ApiClient(
    private val baseUrl: String,
    val session: ApiSession = ApiSession(),
) {
    /** Вызывается при истечении сессии, после её очистки. */
    var onSessionExpired: (() -> Unit)? = null

    // Invoked after new tokens from login, register or refresh have been applied to the session.
    var onTokensChanged: (() -> Unit)? = null

    /**
     * One Json instance serves ContentNegotiation and the decode* helpers: unknown server fields
     * are skipped instead of failing decoding, lenient parsing accepts loosely formatted JSON, and
     * properties at their default value are still written into request bodies.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    // ContentNegotiation с instance-json — он же используется response.body<T>() для REST.
    // Движок выбирается на платформе через httpEngineFactory().
    val http: HttpClient = HttpClient(httpEngineFactory()) {
        // Registering the instance json here makes setBody encode and body<T>() decode with the
        // same settings as decodeMessage and the other payload decoders.
        install(ContentNegotiation) { json(json) }
        // Needed for http.webSocket in eventsFlow; without it the websocket call fails at runtime.
        install(WebSockets)
        // socketTimeout = 60 с: порог неактивности соединения.
        install(HttpTimeout) {
            // The whole-request limit also bounds multipart uploads in uploadMedia, so a large
            // file must finish within 60 s.
            requestTimeoutMillis = 60_000
            // Connection setup gets a shorter 15 s limit so an unreachable host fails sooner than
            // the 60 s request limit.
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
        }
        // Lets relative paths like "/api/v1/auth/register" in register, login and appUpdate
        // resolve against baseUrl; the other calls pass full URLs built from baseUrl themselves.
        defaultRequest { url(baseUrl) }
    }

    // Serializes token refresh. When several requests find the same stale token at once,
    // only the first performs the refresh request; the others see the updated access token
    // in refreshIfNeeded and skip their own refresh.
    private val refreshMutex = Mutex()

    /** Поток исходящих typing-событий. */
    internal val typingOut = MutableSharedFlow<TypingCommand>(extraBufferCapacity = 8)

    /** Отправить typing-событие для диалога. */
    fun sendTyping(dialogId: String, active: Boolean) {
        // tryEmit does not suspend; with no collector the command is dropped, and when 8 commands
        // are already buffered for a slow collector it returns false and the result is ignored, so
        // this command is lost.
        typingOut.tryEmit(TypingCommand(dialogId = dialogId, active = active))
    }

    fun wsUrl(dialogId: String? = null, token: String? = null): String {
        val ws = baseUrl.replace("http://", "ws://").replace("https://", "wss://")
        val qs = listOfNotNull(dialogId?.let { "dialogId=$it" }, token?.let { "token=$it" })
            .joinToString("&")
        return if (qs.isEmpty()) "$ws/ws" else "$ws/ws?$qs"
    }

    // Refreshes the session unless another caller already replaced staleToken.
    // Returns true when a usable access token is available afterwards.
    // Without a refresh token, or when the refresh is rejected with 401, the session is expired.
    private suspend fun refreshIfNeeded(staleToken: String?): Boolean = refreshMutex.withLock {
        // Read inside the lock, so a caller that waited on the mutex sees the token a previous
        // holder already installed.
        val current = session.accessToken
        // Example: the request went out with "A", another coroutine refreshed to "B" meanwhile;
        // "B" differs from "A", so true is returned without a second refresh. A null current token
        // (cleared session) falls through.
        if (current != null && current != staleToken) return@withLock true
        // With nothing to refresh with, the session is expired only while an access token remains,
        // so an already cleared session does not fire onSessionExpired again.
        if (session.refreshToken == null) {
            if (current != null) expireSession()
            return@withLock false
        }
        // refresh() itself applies the new tokens and fires onTokensChanged; runCatching turns any
        // failure, network errors included, into a result here.
        val result = runCatching { refresh() }
        // Success means the session now holds a fresh access token for the caller's retry.
        if (result.isSuccess) return@withLock true
        val e = result.exceptionOrNull()
        // Only a 401 from the refresh endpoint ends the session; network errors, 5xx and other
        // failures return false but keep the tokens, so a later call can try refreshing again.
        if (e is ApiException && e.code == 401) expireSession()
        false
    }

    /**
     * Sent without an Authorization header and without the 401 retry; the path is resolved through
     * defaultRequest.
     */
    suspend fun register(req: RegisterRequest): AuthResponse {
        val resp = http.post("/api/v1/auth/register") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }
        // A non-2xx status becomes an ApiException carrying the status code, before the body is
        // read as AuthResponse.
        if (!resp.status.isSuccess()) {
            // If the error body is not a parsable ErrorResponse, the code falls back to "error"
            // and the message to null.
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        val auth = resp.body<AuthResponse>()
        // Tokens are applied before onTokensChanged runs, so the callback sees the new values in
        // session.
        session.apply(auth)
        onTokensChanged?.invoke()
        return auth
    }

    /**
     * Same flow as register: JSON post without auth, ApiException on failure, then tokens applied
     * to the session and onTokensChanged fired.
     */
    suspend fun login(identifier: String, password: String): AuthResponse {
        val resp = http.post("/api/v1/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(identifier = identifier, password = password))
        }
        if (!resp.status.isSuccess()) {
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        val auth = resp.body<AuthResponse>()
        session.apply(auth)
        onTokensChanged?.invoke()
        return auth
    }

    /**
     * The email is passed as the generic identifier of login.
     */
    suspend fun loginByEmail(email: String, password: String): AuthResponse = login(email, password)

    // Pre-check before a session-protected request.
    // - no access token → false.
    // - no refresh token, or expiresAt=0 → use the current token as is, no pre-refresh.
    // - access token valid for more than 60 s → skip (do not waste a refresh call).
    // - otherwise → refreshIfNeeded with the current token as the stale one.
    private suspend fun ensureAccessToken(): Boolean {
        // No access token means signed out, so there is nothing to keep fresh.
        val token = session.accessToken ?: return false
        // Without a refresh token no refresh is possible, so the current token is used as it is.
        if (session.refreshToken == null) return true
        val exp = session.accessExpiresAtMillis
        // An expiry of 0 is treated as unknown, so no early refresh is attempted.
        if (exp == 0L) return true
        // Example: expiry at now + 90000 ms leaves 90000 > 60000, so the token is kept; expiry at
        // now + 30000 ms, or already past (negative), leads to a refresh.
        if (exp - getTimeMillis() > 60_000L) return true
        // Passing the current token as stale means a refresh another caller already completed is
        // detected and not repeated.
        return refreshIfNeeded(staleToken = token)
    }

    /**
     * Refresh the access token using the stored refresh token.
     * The refresh token is sent in the JSON body.
     */
    suspend fun refresh(): AuthResponse {
        // refreshIfNeeded checks for a refresh token before calling here, so this 401 is reached
        // only by direct callers.
        val refreshToken = session.refreshToken
            ?: throw ApiException(401, "no_refresh_token", "Session expired")

        // This request carries no Bearer header; the refresh token in the body is the only
        // credential. Calling refresh() directly does not take refreshMutex.
        val r = http.post("/api/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(refreshToken))
        }

        if (!r.status.isSuccess()) {
            val errorBody = runCatching { r.body<ErrorResponse>() }.getOrNull()
            throw ApiException(r.status.value, errorBody?.error ?: "error", errorBody?.message)
        }

        val tokens = r.body<AuthResponse>()
        // The session receives the whole AuthResponse, which replaces the stored tokens before
        // onTokensChanged fires.
        session.apply(tokens)
        onTokensChanged?.invoke()
        return tokens
    }

    /** GET /api/v1/auth/me */
    suspend fun me(): UserDto {
        // A full URL is used here rather than relying on defaultRequest.
        val url = "$baseUrl/api/v1/auth/me"
        val method = HttpMethod.Get

        // Capture the token before the first call so refreshIfNeeded can tell
        // whether it is still the stale one.
        val tokenBeforeCall = session.accessToken

        // When the session has no token, the request goes out without an Authorization header and
        // the server decides.
        val r = http.request(url) {
            this.method = method
            tokenBeforeCall?.let { bearerAuth(it) }
        }

        // At most one retry: if the refresh fails, the original 401 response is kept and turned
        // into an ApiException below.
        val finalResponse = if (r.status == HttpStatusCode.Unauthorized) {
            if (refreshIfNeeded(tokenBeforeCall)) {
                // Re-issue the request with the fresh token.
                http.request(url) {
                    this.method = method
                    session.accessToken?.let { bearerAuth(it) }
                }
            } else r
        } else r

        if (!finalResponse.status.isSuccess()) {
            val errorBody = runCatching { finalResponse.body<ErrorResponse>() }.getOrNull()
            throw ApiException(finalResponse.status.value, errorBody?.error ?: "error", errorBody?.message)
        }

        val user = finalResponse.body<UserDto>()
        // The decoded user is cached in the session as a side effect of every successful call.
        session.user = user
        return user
    }

    /** GET /api/v1/app/update — public, no auth */
    suspend fun appUpdate(): AppUpdateInfo {
        // Public endpoint: no Bearer header and no refresh-and-retry.
        val r = http.get("/api/v1/app/update")
        if (!r.status.isSuccess()) {
            val errorBody = runCatching { r.body<ErrorResponse>() }.getOrNull()
            throw ApiException(r.status.value, errorBody?.error ?: "error", errorBody?.message)
        }
        return r.body<AppUpdateInfo>()
    }

    suspend fun orders(archived: Boolean?): List<OrderDto> {
        // Example: archived = true requests scope=archive, false requests scope=active, null omits
        // scope.
        val path = when (archived) {
            true -> "/api/v1/orders?scope=archive"
            false -> "/api/v1/orders?scope=active"
            null -> "/api/v1/orders"
        }
        val httpMethod = HttpMethod.Get
        // Captured once so the same value is sent and later compared inside refreshIfNeeded.
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            method = httpMethod
            url(baseUrl + path)
            staleToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // На 401 пробуем refresh один раз и повторяем запрос с новым токеном.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            // The retry reads session.accessToken again, which now holds the refreshed token or
            // one installed by a concurrent caller.
            response = http.request {
                method = httpMethod
                url(baseUrl + path)
                session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        // The server wraps the list in OrdersResponse; only its items are returned.
        return response.body<OrdersResponse>().items
    }

    @Throws(ApiException::class)
    suspend fun createOrder(req: CreateOrderRequest): OrderDto {
        val path = "/api/v1/orders"
        val httpMethod = HttpMethod.Post
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            method = httpMethod
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            // The same req object is serialized again for the retry below.
            setBody(req)
            staleToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // На 401 пробуем refresh один раз и повторяем запрос с новым токеном.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            response = http.request {
                method = httpMethod
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(req)
                session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrderDto>()
    }

    /** POST /api/v1/orders/{id}/stage → returns the updated order detail. */
    suspend fun updateOrderStage(id: String, req: UpdateOrderStageRequest): OrderDetailDto {
        // id is placed into the path as given.
        val path = "/api/v1/orders/$id/stage"
        val usedToken = session.accessToken
        var response: HttpResponse = http.request {
            method = HttpMethod.Post
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(req)
            // The first attempt uses the captured token so a 401 can be matched against it in
            // refreshIfNeeded.
            if (usedToken != null) header(HttpHeaders.Authorization, "Bearer $usedToken")
        }
        // A 401 gets one refresh-and-retry with the current token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(usedToken)) {
            response = http.request {
                method = HttpMethod.Post
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(req)
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrderDetailDto>()
    }

    suspend fun updateOrderDetails(
        id: String,
        body: UpdateOrderDetailsRequest?,
    ): OrderDetailDto {
        // Sent as PUT, unlike the POST used by updateOrderStage and cancelOrder.
        val path = "/api/v1/orders/$id/details"
        // Token sent with the first attempt; a 401 hands it to refreshIfNeeded as the stale one.
        val tokenSentThisTime = session.accessToken
        var response = http.request {
            method = HttpMethod.Put
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
            // body is nullable and handed to setBody unchanged in both attempts.
            setBody(body)
            if (tokenSentThisTime != null) header(HttpHeaders.Authorization, "Bearer $tokenSentThisTime")
        }
        // On 401 the call is repeated once with the refreshed token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(tokenSentThisTime)) {
            response = http.request {
                method = HttpMethod.Put
                url("$baseUrl$path")
                contentType(ContentType.Application.Json)
                setBody(body)
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrderDetailDto>()
    }

    suspend fun cancelOrder(id: String, reason: String? = null): OrderDetailDto {
        val path = "/api/v1/orders/$id/cancel"
        // Token sent with the first attempt; a 401 hands it to refreshIfNeeded as the stale one.
        val tokenSentThisTime = session.accessToken
        var response = http.request {
            method = HttpMethod.Post
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
            // A new CancelOrderRequest is built for each attempt, so a JSON body is sent even when
            // reason is null.
            setBody(CancelOrderRequest(reason))
            if (tokenSentThisTime != null) header(HttpHeaders.Authorization, "Bearer $tokenSentThisTime")
        }
        // On 401 the call is repeated once with the refreshed token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(tokenSentThisTime)) {
            response = http.request {
                method = HttpMethod.Post
                url("$baseUrl$path")
                contentType(ContentType.Application.Json)
                setBody(CancelOrderRequest(reason))
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrderDetailDto>()
    }

    // Push token requests retry once with the refreshed access token after a 401.

    /**
     * Registers the given device token and platform for push notifications.
     */
    suspend fun registerDeviceToken(token: String, platform: String = "ANDROID") {
        // platform defaults to "ANDROID" when the caller does not pass one.
        val method = HttpMethod.Post
        val path = "/api/v1/push/token"
        val staleToken = session.accessToken
        var res = http.request {
            this.method = method
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            // The request object is rebuilt for the retry from the same token and platform
            // arguments.
            setBody(RegisterDeviceTokenRequest(token = token, platform = platform))
            if (staleToken != null) {
                header(HttpHeaders.Authorization, "Bearer $staleToken")
            }
        }
        if (res.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            res = http.request {
                this.method = method
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(RegisterDeviceTokenRequest(token = token, platform = platform))
                val accessToken = session.accessToken
                if (accessToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }
        }
        // Success bodies are discarded; only failures are reported, as ApiException.
        throwIfError(res)
    }

    /**
     * Removes the given device token registration.
     */
    suspend fun unregisterDeviceToken(token: String) {
        // Uses DELETE with a JSON body that names the device token to remove.
        val method = HttpMethod.Delete
        val path = "/api/v1/push/token"
        val staleToken = session.accessToken
        var res = http.request {
            this.method = method
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(UnregisterDeviceTokenRequest(token = token))
            if (staleToken != null) {
                header(HttpHeaders.Authorization, "Bearer $staleToken")
            }
        }
        if (res.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            res = http.request {
                this.method = method
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(UnregisterDeviceTokenRequest(token = token))
                val accessToken = session.accessToken
                if (accessToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }
        }
        throwIfError(res)
    }

    // The notification settings calls of ApiClient.
    // Each call sends a request, retries once after a token refresh when the server
    // answers unauthorized, and turns a failed response into an ApiException.

    // --- Routes ---------------------------------------------------------

    suspend fun notificationSettings(): NotificationSettingsDto {
        val path = "/api/v1/settings/notifications"
        val method = HttpMethod.Get
        val firstToken = session.accessToken
        // prepareRequest followed by execute() sends the request and yields the response in the
        // same way as http.request in the other calls.
        var resp = http.prepareRequest {
            this.method = method
            url(baseUrl + path)
            firstToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.execute()
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(firstToken)) {
            // Read after the refresh so the retry carries the token refreshIfNeeded left in the
            // session.
            val retryToken = session.accessToken
            resp = http.prepareRequest {
                this.method = method
                url(baseUrl + path)
                retryToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }.execute()
        }
        if (!resp.status.isSuccess()) {
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        // The body type is inferred from the declared return type NotificationSettingsDto.
        return resp.body()
    }

    suspend fun updateNotificationSettings(enabled: Boolean, detailed: Boolean): NotificationSettingsDto {
        val path = "/api/v1/settings/notifications"
        val method = HttpMethod.Put
        val firstToken = session.accessToken
        // Built once and sent by both the first attempt and the retry.
        val payload = UpdateNotificationSettingsRequest(enabled, detailed)
        var resp = http.prepareRequest {
            this.method = method
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(payload)
            firstToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.execute()
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(firstToken)) {
            val retryToken = session.accessToken
            resp = http.prepareRequest {
                this.method = method
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(payload)
                retryToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }.execute()
        }
        if (!resp.status.isSuccess()) {
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        return resp.body()
    }

    // Order detail fetch and order status update. Both send a request, retry once with a
    // refreshed token when the server answers 401, and turn failed responses into an ApiException.

    suspend fun orderDetail(id: String): OrderDetailDto = request(
        method = HttpMethod.Get,
        path = "/api/v1/orders/$id",
    )

    /**
     * Sent as PATCH through request(); comment is optional and goes into the JSON body with the
     * status.
     */
    suspend fun updateOrderStatus(id: String, status: String, comment: String? = null): OrderDetailDto =
        request(
            method = HttpMethod.Patch,
            path = "/api/v1/orders/$id/status",
        ) {
            contentType(ContentType.Application.Json)
            // This block runs once per attempt, so each attempt sets a fresh body.
            setBody(UpdateOrderStatusRequest(status, comment))
        }

    // The block is applied again for the retry, so it must rebuild the body each time.
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // Being private inline and reified, this function is copied into orderDetail and
        // updateOrderStatus, which lets body() decode into the caller's T.
        val token = session.accessToken
        var response = http.request {
            this.method = method
            url("$baseUrl$path")
            // The caller's block runs after the method and URL are set and before the
            // Authorization header is added.
            block()
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // Same single refresh-and-retry rule as the other calls, keyed on the token sent with the
        // first attempt.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            response = http.request {
                this.method = method
                url("$baseUrl$path")
                block()
                session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, error?.error ?: "error", error?.message)
        }
        // Decoded into the reified T of the inlined caller.
        return response.body()
    }

    /** Текущий диалог. */
    suspend fun myDialog(): DialogDto {
        // Takes no dialog id; the server resolves which dialog is returned.
        val path = "/api/v1/chat/my-dialog"
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            this.method = HttpMethod.Get
            url(baseUrl + path)
            if (staleToken != null) header(HttpHeaders.Authorization, "Bearer $staleToken")
        }
        // При 401 — одна повторная попытка, если токен удалось обновить
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            response = http.request {
                this.method = HttpMethod.Get
                url(baseUrl + path)
                val token = session.accessToken
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
        if (!response.status.isSuccess()) {
            // Тело ошибки может не разобраться — тогда подставляем значения по умолчанию
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        // The body decodes directly into DialogDto with no wrapper object.
        return response.body()
    }

    /** Все диалоги, в которых я участник. */
    suspend fun dialogs(): List<DialogDto> {
        // Same GET with one refresh-and-retry as myDialog, but the result comes wrapped in
        // DialogsResponse.
        val path = "/api/v1/chat/dialogs"
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            this.method = HttpMethod.Get
            url(baseUrl + path)
            if (staleToken != null) header(HttpHeaders.Authorization, "Bearer $staleToken")
        }
        // При 401 — одна повторная попытка, если токен удалось обновить
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            response = http.request {
                this.method = HttpMethod.Get
                url(baseUrl + path)
                val token = session.accessToken
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
        if (!response.status.isSuccess()) {
            // Тело ошибки может не разобраться — тогда подставляем значения по умолчанию
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        // Only the items list of the wrapper is returned.
        return response.body<DialogsResponse>().items
    }

    /** Диалог по его id. */
    suspend fun dialog(dialogId: String): DialogDto {
        // dialogId is inserted into the path as given.
        val path = "/api/v1/chat/dialogs/$dialogId"
        val method = HttpMethod.Get
        val reqToken = session.accessToken
        var response = http.request {
            this.method = method
            url("$baseUrl$path")
            if (reqToken != null) header(HttpHeaders.Authorization, "Bearer $reqToken")
        }
        // При 401 обновляем токен и повторяем запрос один раз.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(reqToken)) {
            response = http.request {
                this.method = method
                url("$baseUrl$path")
                val fresh = session.accessToken
                if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<DialogDto>()
    }

    /** Чат с этим клиентом. */
    suspend fun dialogByClient(clientId: String): DialogDto {
        // Looks up the dialog by clientId through the by-client path, with the same retry rule as
        // dialog().
        val path = "/api/v1/chat/dialogs/by-client/$clientId"
        val method = HttpMethod.Get
        val reqToken = session.accessToken
        var response = http.request {
            this.method = method
            url("$baseUrl$path")
            if (reqToken != null) header(HttpHeaders.Authorization, "Bearer $reqToken")
        }
        // При 401 обновляем токен и повторяем запрос один раз.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(reqToken)) {
            response = http.request {
                this.method = method
                url("$baseUrl$path")
                val fresh = session.accessToken
                if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<DialogDto>()
    }

    /** Отметить диалог как прочитанный. */
    suspend fun markDialogRead(dialogId: String) {
        // POST with no body; only the status matters to the caller.
        val path = "/api/v1/chat/dialogs/$dialogId/read"
        val method = HttpMethod.Post
        val reqToken = session.accessToken
        var response = http.request {
            this.method = method
            url("$baseUrl$path")
            if (reqToken != null) header(HttpHeaders.Authorization, "Bearer $reqToken")
        }
        // При 401 обновляем токен и повторяем запрос один раз.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(reqToken)) {
            response = http.request {
                this.method = method
                url("$baseUrl$path")
                val fresh = session.accessToken
                if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
            }
        }
        // On success nothing is returned; a failure after the retry becomes an ApiException.
        throwIfError(response)
    }

    /*
     * chat API over this connected server, with automatic access-token refresh: any call that comes
     * back 401 refreshes the token once and retries.
     */

    suspend fun messagesPage(
        dialogId: String,
        limit: Int,
        before: String? = null,
    ): MessagePage {
        // Example: limit 20 with before "m9" gives "...messages?limit=20&before=m9"; with before
        // null the before parameter is left out.
        val path =
            "/api/v1/chat/dialogs/$dialogId/messages?limit=$limit" +
                (before?.let { "&before=$it" } ?: "")
        // Captured before sending so refreshIfNeeded can tell whether it is still the current
        // token.
        val token = session.accessToken
        // A fresh HttpRequestBuilder is executed through HttpStatement on the shared client, so
        // the defaultRequest and timeout plugins apply.
        var resp: HttpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Get
                    url(baseUrl + path)
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                },
                http,
            ).execute()
        // on 401 refresh the access token once and retry with the new one
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            // A new builder is made for the retry, so nothing from the first attempt's headers
            // carries over.
            resp =
                HttpStatement(
                    HttpRequestBuilder().apply {
                        method = HttpMethod.Get
                        url(baseUrl + path)
                        val fresh = session.accessToken
                        if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
                    },
                    http,
                ).execute()
        }
        // A failure after the retry ends as ApiException before body decoding.
        throwIfError(resp)
        // Decoding happens only after throwIfError, so an error body is never read as
        // MessagesResponse.
        val body = resp.body<MessagesResponse>()
        // Paging comes from response headers: X-Has-More is true only for a case-insensitive
        // "true", and an absent header gives false; X-Next-Cursor is null when absent.
        return MessagePage(
            body.items,
            resp.headers["X-Has-More"]?.toBoolean() ?: false,
            resp.headers["X-Next-Cursor"],
        )
    }
    /**
     * Returns only the newest page of up to limit messages, without a cursor or the paging flags.
     */
    suspend fun messages(
        dialogId: String,
        limit: Int = 50,
    ): List<MessageDto> = messagesPage(dialogId, limit).items // read API returns an object, not a bare array

    @Throws(ApiException::class)
    suspend fun searchMessages(
        dialogId: String,
        query: String,
        limit: Int = 50,
    ): List<MessageDto> {
        // Encoding keeps the query intact: for example "a b&c" becomes "a%20b%26c", so the & is
        // not read as a separator.
        val encoded = query.encodeURLParameter()
        // Unlike query, dialogId and limit are inserted as given.
        val path = "/api/v1/chat/dialogs/$dialogId/messages/search?q=$encoded&limit=$limit"
        val token = session.accessToken
        var resp: HttpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Get
                    url(baseUrl + path)
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                },
                http,
            ).execute()
        // on 401 refresh the access token once and retry with the new one
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            resp =
                HttpStatement(
                    HttpRequestBuilder().apply {
                        method = HttpMethod.Get
                        url(baseUrl + path)
                        val fresh = session.accessToken
                        if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
                    },
                    http,
                ).execute()
        }
        if (!resp.status.isSuccess()) {
            // an unreadable error body still yields an ApiException with the status code
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        return resp.body<MessagesResponse>().items
    }


    @Throws(ApiException::class)
    suspend fun sendMessage(dialogId: String, req: SendMessageRequest): MessageDto {
        val path = "/api/v1/chat/dialogs/$dialogId/messages"
        val token = session.accessToken
        // The same req object is posted again on retry.
        val firstResponse = http.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            setBody(req)
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        // On 401 the request is repeated once with the refreshed token.
        val response = if (firstResponse.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            http.post("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                setBody(req)
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        } else firstResponse
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        // The body type is inferred from the return type MessageDto.
        return response.body()
    }

    @Throws(ApiException::class)
    suspend fun attachments(dialogId: String, kind: String? = null): List<DialogAttachment> {
        // Example: kind "image" adds "?kind=image"; null leaves the query out.
        val path = "/api/v1/chat/dialogs/$dialogId/attachments" + (kind?.let { "?kind=$it" } ?: "")
        val token = session.accessToken
        var response = http.get("$baseUrl$path") {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        // On 401 the request is repeated once with the refreshed token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            response = http.get("$baseUrl$path") {
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<AttachmentsResponse>().items
    }

    /*
     * Client for the REST API: media upload, which retries once after a token
     * refresh, and decoders for realtime event payloads.
     */

    suspend fun uploadMedia(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        kind: String,
        durationMs: Long? = null,
    ): AttachmentDto {
        // The local send builds a new multipart form on every call, so the retry sends a fresh
        // form from the same bytes.
        suspend fun send(token: String?) = http.post {
            url("$baseUrl/api/v1/media")
            // The form parts come from ApiClientUploadMedia built from kind, durationMs, the
            // bytes, mimeType and fileName.
            setBody(MultiPartFormDataContent(formData(ApiClientUploadMedia(kind, durationMs, bytes, mimeType, fileName))))
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }

        val staleToken = session.accessToken
        // The first attempt uses the captured token so a 401 can be compared against it.
        var response = send(staleToken)
        // On 401, retry once with the refreshed token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            // The retry uses whatever token the session holds after refreshIfNeeded.
            response = send(session.accessToken)
        }

        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, error?.error ?: "error", error?.message)
        }
        return response.body()
    }

    /**
     * These decoders use the client's lenient json and return null rather than throwing when a
     * payload is malformed or has a different shape.
     */
    fun decodeMessage(payload: String): MessageDto? =
        runCatching { json.decodeFromString(MessageDto.serializer(), payload) }.getOrNull()

    fun decodeDialogRead(payload: String): DialogReadEvent? =
        runCatching { json.decodeFromString(DialogReadEvent.serializer(), payload) }.getOrNull()

    fun decodeDelivery(payload: String): MessageDeliveryEvent? =
        runCatching { json.decodeFromString(MessageDeliveryEvent.serializer(), payload) }.getOrNull()

    fun decodeTyping(payload: String): TypingEventDto? =
        runCatching { json.decodeFromString(TypingEventDto.serializer(), payload) }.getOrNull()

    /**
     * Returns null instead of throwing for payloads that are not an order.
     */
    fun decodeOrder(payload: String): OrderDto? =
        runCatching { json.decodeFromString(OrderDto.serializer(), payload) }.getOrNull()

    /** Connects to the dialog websocket and emits decoded [WsEventDto]s. */
    fun eventsFlow(dialogId: String? = null): Flow<WsEventDto> = flow {
        // The loop stops only when the collecting coroutine is cancelled or when it finds the
        // session signed out.
        while (currentCoroutineContext().isActive) {
            // Without a token the flow reports OFFLINE and completes, so reconnecting needs a new
            // collection of eventsFlow.
            if (session.accessToken == null) {
                emit(
                    WsEventDto(
                        type = "connection.state",
                        payload = "OFFLINE",
                    ),
                )
                // Completes this flow; returning ends the loop and no further reconnects happen.
                return@flow
            }
            emit(
                WsEventDto(
                    type = "connection.state",
                    payload = "CONNECTING",
                ),
            )
            // A failed pre-refresh is retried every RECONNECT_DELAY_MS; if the refresh expired the
            // session, the next pass sees a null token and the flow completes.
            if (!ensureAccessToken()) {
                emit(
                    WsEventDto(
                        type = "connection.state",
                        payload = "OFFLINE",
                    ),
                )
                // Waits before trying again so a failing refresh is not repeated in a tight loop.
                delay(RECONNECT_DELAY_MS)
                continue
            }
            // A mutable box shared with the session handler, which can set it to report an
            // authentication rejection.
            val authRejected = Ref.BooleanRef()
            // Connection failures are swallowed; the loop reports OFFLINE and reconnects.
            runCatching {
                // The request block reads the token only when connecting, after ensureAccessToken,
                // and sends it both in the URL query and as a Bearer header.
                http.webSocket(
                    request = {
                        val accessToken = session.accessToken
                        url(wsUrl(dialogId, accessToken))
                        if (accessToken != null) {
                            // The same token also travels in the query string that wsUrl builds.
                            header(HttpHeaders.Authorization, "Bearer $accessToken")
                        }
                    },
                ) {
                    // The handler gets the flow collector, the rejection flag and this client, and
                    // is run with the open websocket session; this block continues only after it
                    // returns.
                    ApiClientEventsSession(this@flow, authRejected, this@ApiClient)(this)
                    // A close with code VIOLATED_POLICY after the handler returns is also treated
                    // as an authentication rejection.
                    if (!authRejected.element && closeReason.await()?.code == CloseReason.Codes.VIOLATED_POLICY.code) {
                        authRejected.element = true
                    }
                }
            }

            // Reported after every connection end, whether it was a clean close or a swallowed
            // failure.
            emit(
                WsEventDto(
                    type = "connection.state",
                    payload = "OFFLINE",
                ),
            )
            // Passing the current token as stale forces a refresh; a 401 from refresh expires the
            // session, and the next pass then ends the flow.
            if (authRejected.element) refreshIfNeeded(session.accessToken)
            // The same 2000 ms pause applies after clean closes and failures before reconnecting.
            delay(RECONNECT_DELAY_MS)
        }
    }

    suspend fun logout() {
        // Nothing to revoke on the server, so the session is just cleared, without firing
        // onSessionExpired.
        if (session.accessToken == null && session.refreshToken == null) {
            session.clear()
            return
        }
        try {
            // Server-side failures are ignored; the local session is cleared regardless.
            runCatching {
                // Captured for the first attempt so refreshIfNeeded can recognise it as stale on a
                // 401.
                val accessToken = session.accessToken
                var response = http.post("$baseUrl/api/v1/auth/logout") {
                    contentType(ContentType.Application.Json)
                    // The refresh token goes in the body together with the Bearer header.
                    setBody(LogoutRequest(refreshToken = session.refreshToken))
                    accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
                // A refresh here may itself expire the session and fire onSessionExpired; it then
                // returns false and no retry is sent.
                if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(accessToken)) {
                    val retryToken = session.accessToken
                    response = http.post("$baseUrl/api/v1/auth/logout") {
                        contentType(ContentType.Application.Json)
                        // The refresh token is read again because a successful refresh may have
                        // replaced it.
                        setBody(LogoutRequest(refreshToken = session.refreshToken))
                        retryToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }
                }
                throwIfError(response)
            }
        } finally {
            // Runs on success, on any swallowed failure and on cancellation, so the local session
            // ends up empty in every case.
            session.clear()
        }
    }

    // ---- внутренние хелперы ----

    private suspend inline fun <reified T> okOrThrow(resp: HttpResponse): T {
        // Decodes the body on a 2xx status; otherwise throws the same ApiException as the inline
        // checks in the other calls.
        if (resp.status.isSuccess()) return resp.body()
        val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
        throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
    }

    /** Сырой authorized-запрос с авто-рефрешем по 401. */
    private suspend fun authedRaw(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        configure: HttpRequestBuilder.() -> Unit = ApiClientAuthedRaw,
    ): HttpResponse {
        // Same first-attempt pattern as the other calls, but the response is returned without a
        // status check.
        val token = session.accessToken
        var resp = http.request {
            this.method = method
            url(baseUrl + path)
            configure()
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        // configure runs again for the retry, so any body it sets is rebuilt for the second
        // request.
        if (resp.status == HttpStatusCode.Unauthorized) {
            if (refreshIfNeeded(token)) {
                resp = http.request {
                    this.method = method
                    url(baseUrl + path)
                    configure()
                    session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
            }
        }
        // May still be a 401 or another error status; authed passes it to okOrThrow for checking.
        return resp
    }

    /**
     * Authorized request: handles 401 via refresh and retry.
     * On success returns the body; on error throws ApiException.
     */
    private suspend inline fun <reified T> authed(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        noinline configure: HttpRequestBuilder.() -> Unit = ApiClientAuthed,
    ): T = okOrThrow(authedRaw(path, method, configure))

    /**
     * Used where a call needs no response body; a 2xx status returns normally.
     */
    private suspend fun throwIfError(resp: HttpResponse) {
        if (resp.status.isSuccess()) return
        val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
        throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
    }

    /**
     * The session is cleared before the callback runs, so a listener sees an empty session.
     */
    private fun expireSession() {
        session.clear()
        onSessionExpired?.invoke()
    }

    companion object {
        /**
         * Pause in milliseconds between websocket reconnect attempts in eventsFlow.
         */
        private const val RECONNECT_DELAY_MS = 2000L
    }
}
