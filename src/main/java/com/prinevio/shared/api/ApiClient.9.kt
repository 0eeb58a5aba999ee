package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

// Order detail fetch and order status update. Both send a request, retry once with a
// refreshed token when the server answers 401, and turn failed responses into an ApiException.
class ApiClient(
    private val baseUrl: String,
) {
    val http = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses must not throw inside the client, so the 401 retry and error mapping
        // below can see them.
        expectSuccess = false
    }

    suspend fun orderDetail(id: String): OrderDetailDto = request(
        method = HttpMethod.Get,
        path = "/api/v1/orders/$id",
    )

    suspend fun updateOrderStatus(id: String, status: String, comment: String? = null): OrderDetailDto =
        request(
            method = HttpMethod.Patch,
            path = "/api/v1/orders/$id/status",
        ) {
            contentType(ContentType.Application.Json)
            setBody(UpdateOrderStatusRequest(status, comment))
        }

    // The block is applied again for the retry, so it must rebuild the body each time.
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // The token is read once and kept, so the refresh check is given the exact token the
        // server rejected.
        val token = session.accessToken
        var response = http.request {
            this.method = method
            url("$baseUrl$path")
            block()
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // Only one retry is made. A second 401 falls through to the status check and is thrown
        // like any other failure.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            response = http.request {
                this.method = method
                url("$baseUrl$path")
                block()
                // The session is read again here so the retry carries the refreshed token, not the
                // captured one.
                session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        if (!response.status.isSuccess()) {
            // If the error body is missing or not an ErrorResponse, the code falls back to "error"
            // with a null message.
            val error = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, error?.error ?: "error", error?.message)
        }
        return response.body()
    }

    companion object
}
