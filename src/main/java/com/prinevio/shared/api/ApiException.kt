/*
 * The exception text joins code, error and message; a null message leaves a trailing space.
 */
package com.prinevio.shared.api

class ApiException(val code: Int, val error: String, override val message: String?) : Exception("$code $error ${message ?: ""}")
