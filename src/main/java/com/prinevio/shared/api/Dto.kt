package com.prinevio.shared.api

/** Стабильная версия для сравнений «нужно ли обновиться» (см. также [AppUpdateInfo.versionLabel]). */
fun AppUpdateInfo.isNewerThan(currentVersionCode: Int): Boolean = latestVersionCode > currentVersionCode

/**
 * A blank or whitespace-only name falls back to the code, so a name of "" with code 42 gives "42".
 */
fun AppUpdateInfo.versionLabel(): String =
    latestVersionName.takeIf { it.isNotBlank() } ?: latestVersionCode.toString()
