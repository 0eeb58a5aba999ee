/*
 * Supplies OkHttp as the Ktor client engine factory on Android.
 */
package com.prinevio.shared.api

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

internal fun httpEngineFactory(): HttpClientEngineFactory<*> = OkHttp
