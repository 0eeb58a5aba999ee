/*
 * Builds a callback that adds one to mediaTick each time it runs.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

internal fun MediaTickIncrementer(mediaTick: MutableState<Int>): () -> Unit = {
    mediaTick.value = mediaTick.value + 1
}
