package com.prinevio.shared.api

import io.ktor.client.request.HttpRequestBuilder

/** Default request block for authed calls; adds nothing to the request. */
internal val ApiClientAuthed: HttpRequestBuilder.() -> Unit = {}
