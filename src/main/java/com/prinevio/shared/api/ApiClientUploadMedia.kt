/*
 * Builds the multipart form for a media upload: a kind field, an optional duration field, and the
 * file part with its own content type and file name.
 */
package com.prinevio.shared.api

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

internal class ApiClientUploadMedia(private val kind: String, private val durationMs: Long?, private val bytes: ByteArray, private val mimeType: String, private val fileName: String) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
			formData.append("kind", kind)
				// A null duration leaves the field out entirely.
				durationMs?.let { formData.append("durationMs", it.toString()) }
				formData.append("file", bytes, Headers.build {
					append(HttpHeaders.ContentType, mimeType)
					append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
				})
		}
}
