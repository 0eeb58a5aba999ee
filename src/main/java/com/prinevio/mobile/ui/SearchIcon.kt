/*
 * Shows a small spinner in place of the search icon while a search is running.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.appColors

@Composable
internal fun SearchIcon(searching: MutableState<Boolean>) {
    if (searching.value) {
        // The spinner is 18 dp with a 2 dp stroke in the theme's onAccent colour, matching the
        // spinner in SendIcon.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = appColors.onAccent,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Filled.Search, "Найти")
    }
}
