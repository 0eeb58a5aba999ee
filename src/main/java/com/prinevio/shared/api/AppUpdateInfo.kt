package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Angaben zur neuesten verfügbaren App-Version.
 */
@Serializable
data class AppUpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val updateUrl: String? = null,
    val notes: String? = null,
    val required: Boolean = false,
)
