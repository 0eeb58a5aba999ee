package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(
    private val baseUrl: String,
    val http: HttpClient,
    val session: ApiSession,
) {
    companion object

    suspend fun orders(archived: Boolean?): List<OrderDto> {
        val path = when (archived) {
            true -> "/api/v1/orders?scope=archive"
            false -> "/api/v1/orders?scope=active"
            // Null omits scope, so neither filter is requested.
            null -> "/api/v1/orders"
        }
        val httpMethod = HttpMethod.Get
        // The token actually sent is kept so refreshIfNeeded gets the one the server rejected, not
        // whatever the session holds by then.
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            method = httpMethod
            url(baseUrl + path)
            staleToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // На 401 пробуем refresh один раз и повторяем запрос с новым токеном.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            response = http.request {
                method = httpMethod
                url(baseUrl + path)
                // Reads the session again so the retry carries the refreshed token; a second 401
                // is not retried and ends in ApiException below.
                session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        if (!response.status.isSuccess()) {
            // An error body that does not parse as ErrorResponse still yields ApiException, with
            // "error" and no message.
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrdersResponse>().items
    }

    /**
     * Lets ApiException reach Swift or Objective-C callers as a thrown error.
     */
    @Throws(ApiException::class)
    suspend fun createOrder(req: CreateOrderRequest): OrderDto {
        val path = "/api/v1/orders"
        val httpMethod = HttpMethod.Post
        val staleToken = session.accessToken
        var response: HttpResponse = http.request {
            method = httpMethod
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(req)
            staleToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // На 401 пробуем refresh один раз и повторяем запрос с новым токеном.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            response = http.request {
                method = httpMethod
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                // Each request builder starts empty, so the body is set again.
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
}
