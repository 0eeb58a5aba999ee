package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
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

// This file shows part of the ApiClient class: the calls that update order details
// and cancel an order, with their retry after an expired token and their error handling.
// Members used here but declared in other parts of the class:
//   val json: Json
//   suspend fun refreshIfNeeded(staleToken: String?): Boolean
class ApiClient(
    private val baseUrl: String,
    val session: ApiSession,
    engine: HttpClientEngine = createPlatformHttpClient(),
) {
    val http = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
        expectSuccess = false // em vez de lançar, leio o response e mapeio ao meu gosto.
    }

    /**
     * Sends a PUT and returns the server's updated detail; it makes at most two requests and
     * throws ApiException on any non-2xx final status.
     */
    suspend fun updateOrderDetails(
        id: String,
        body: UpdateOrderDetailsRequest?,
    ): OrderDetailDto {
        val path = "/api/v1/orders/$id/details"
        // Token sent with the first attempt; a 401 hands it to refreshIfNeeded as the stale one.
        val tokenSentThisTime = session.accessToken
        var response = http.request {
            method = HttpMethod.Put
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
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
                // Read the session again rather than reusing tokenSentThisTime, so the retry
                // carries the token that refreshIfNeeded just stored.
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        // A second 401, or a 401 whose refresh returned false, ends up here as ApiException with
        // status 401.
        if (!response.status.isSuccess()) {
            // The error body may be empty or not JSON; parsing failure is swallowed so the status
            // code still reaches ApiException, with "error" as the code and a null message.
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrderDetailDto>()
    }

    /**
     * Sends a POST with CancelOrderRequest(reason) even when reason is null; retry and error rules
     * match updateOrderDetails.
     */
    suspend fun cancelOrder(id: String, reason: String? = null): OrderDetailDto {
        val path = "/api/v1/orders/$id/cancel"
        // Token sent with the first attempt; a 401 hands it to refreshIfNeeded as the stale one.
        val tokenSentThisTime = session.accessToken
        var response = http.request {
            method = HttpMethod.Post
            url("$baseUrl$path")
            contentType(ContentType.Application.Json)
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
                // Same as updateOrderDetails: use the token stored by the refresh, not the stale
                // one.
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

    companion object
}
