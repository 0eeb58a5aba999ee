/*
 * Reads a JWT expiry without checking the signature: the payload segment is base64url-decoded by
 * hand and parsed as JSON.
 */
package com.prinevio.shared.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Reads an (unverified) JWT's `exp` claim as epoch millis, or null if it can't be parsed. */
internal fun jwtExpiresAtMillis(token: String): Long? {
// Null comes back when the token has no second dot-separated part or that part contains a
// character outside the alphabet.
val payload = token.split('.').getOrNull(1)?.let { decodeBase64Url(it) }?.decodeToString() ?: return null
	return runCatching {
		// exp is in seconds, so 100 becomes 100000.
		Json.parseToJsonElement(payload).jsonObject["exp"]?.jsonPrimitive?.let { it.long * 1_000L }
	}.getOrNull()
}

private fun decodeBase64Url(input: String): ByteArray? {
val clean = input.trimEnd('=')
// Each character carries 6 bits, so 22 characters give 132 bits, room for 16 bytes; leftover bits
// are dropped.
val out = ByteArray(clean.length * 6 / 8)
	var bits = 0
	var buffer = 0
	var outIndex = 0
	for (ch in clean) {
		val value =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(ch)
		if (value < 0) return null
		buffer = (buffer shl 6) or value
		bits += 6
		if (bits >= 8) {
			bits -= 8
			out[outIndex++] = ((buffer shr bits) and 0xFF).toByte()
	}
	}
	return if (outIndex == out.size) out else out.copyOf(outIndex)
}
