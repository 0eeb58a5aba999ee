package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Client for the REST API: media upload, which retries once after a token
 * refresh, and decoders for realtime event payloads.
 */
class ApiClient(
    private val baseUrl: String,
    val session: ApiSession,
    private val json: Json,
    val http: HttpClient,
) {
    companion object

    suspend fun uploadMedia(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        kind: String,
        durationMs: Long?,
    ): AttachmentDto {
        // Built as a local function so each attempt gets a fresh multipart body. A null token
        // sends no Authorization header.
        suspend fun send(token: String?) = http.post {
            url("$baseUrl/api/v1/media")
            setBody(MultiPartFormDataContent(formData {
                append("kind", kind)
                if (durationMs != null) append("durationMs", durationMs.toString())
                append("file", bytes, io.ktor.http.Headers.build {
                    append(io.ktor.http.HttpHeaders.ContentType, mimeType)
                    append(io.ktor.http.HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                })
            }))
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }

        // Kept so the refresh is judged against the token the failed request actually carried.
        val staleToken = session.accessToken
        var response = send(staleToken)
        // On 401, retry once with the refreshed token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            // At most one retry. A second 401 falls through to the error branch below.
            response = send(session.accessToken)
        }

        if (!response.status.isSuccess()) {
            // An unreadable error body must not hide the status, so it falls back to code "error"
            // with a null message.
            val error = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, error?.error ?: "error", error?.message)
        }
        return response.body()
    }

    /**
     * Malformed or mismatched payloads yield null instead of throwing, so one bad event cannot
     * break the stream.
     */
    fun decodeMessage(payload: String): MessageDto? =
        runCatching { json.decodeFromString(MessageDto.serializer(), payload) }.getOrNull()

    fun decodeDialogRead(payload: String): DialogReadEvent? =
        runCatching { json.decodeFromString(DialogReadEvent.serializer(), payload) }.getOrNull()

    fun decodeDelivery(payload: String): MessageDeliveryEvent? =
        runCatching { json.decodeFromString(MessageDeliveryEvent.serializer(), payload) }.getOrNull()

    fun decodeTyping(payload: String): TypingEventDto? =
        runCatching { json.decodeFromString(TypingEventDto.serializer(), payload) }.getOrNull()

    fun decodeOrder(payload: String): OrderDto? =
        runCatching { json.decodeFromString(OrderDto.serializer(), payload) }.getOrNull()
}
