package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * baseUrl is joined to paths that start with "/", so a base ending in a slash yields a double
 * slash.
 */
class ApiClient(
    private val baseUrl: String,
    engine: HttpClientEngine? = null,
) {
    val http: HttpClient = if (engine != null) HttpClient(engine) else HttpClient()

    /** Текущий диалог. */
    suspend fun myDialog(): DialogDto {
        val path = "/api/v1/chat/my-dialog"
        // The token actually sent is kept so refreshIfNeeded receives the exact token that got the
        // 401.
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            this.method = HttpMethod.Get
            url(baseUrl + path)
            // With no token the request goes out without Authorization.
            if (staleToken != null) header(HttpHeaders.Authorization, "Bearer $staleToken")
        }
        // При 401 — одна повторная попытка, если токен удалось обновить
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            response = http.request {
                this.method = HttpMethod.Get
                url(baseUrl + path)
                // Read again after refresh; reusing staleToken would resend the rejected token.
                val token = session.accessToken
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
        // A second 401 is not retried and ends here as ApiException.
        if (!response.status.isSuccess()) {
            // Тело ошибки может не разобраться — тогда подставляем значения по умолчанию
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body()
    }

    /** Все диалоги, в которых я участник. */
    suspend fun dialogs(): List<DialogDto> {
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
        val resp: DialogsResponse = response.body()
        // Only items is returned; other fields of DialogsResponse are dropped.
        return resp.items
    }

    companion object
}
