/*
 * Keeps auth state in memory. Setting accessToken also recomputes its expiry, and apply or clear
 * update all three fields together.
 */
package com.prinevio.shared.api

/** Holds the current session: access token, refresh token and user. */
class ApiSession {
  var accessToken: String? = null
    set(value) {
				field = value
        // A null token, or one without a readable exp, sets the expiry to 0, so clear zeroes it
        // too.
        accessExpiresAtMillis = value?.let { jwtExpiresAtMillis(it) } ?: 0L
			}
    /** Epoch millis at which [accessToken] expires (0 if unknown). */
    var accessExpiresAtMillis: Long = 0L
        internal set
  var refreshToken: String? = null
  var user: UserDto? = null

  val isLoggedIn: Boolean get() = accessToken != null

  fun apply(res: AuthResponse) {
    accessToken = res.accessToken
    refreshToken = res.refreshToken
    user = res.user
  }

  fun clear() {
    accessToken = null
    refreshToken = null
    user = null
  }
}
