/*
 * Builds a callback that writes its String argument into previewUrl.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

internal fun PreviewUrlSetter(previewUrl: MutableState<String>): (String) -> Unit = {
    previewUrl.value = it
}
