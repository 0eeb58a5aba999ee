/*
 * Builds the start section of the tracking list: an optional dismissible helper card, then a
 * create-request button. Simple mode adds a heading above the button and a callback button below
 * it. Dismissal is kept in startHelperDismissed for the current UI and also persisted through
 * prefs.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.PrefsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TrackingScreenStartHelperItem(
    scope: CoroutineScope,
    prefs: PrefsStore,
    simpleMode: Boolean,
    onCreateRequest: () -> Unit,
    onCallback: () -> Unit,
    startHelperDismissed: MutableState<Boolean>,
) {
	androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = Alignment.Start) {
		// The card is hidden once dismissed, and the 12 dp spacer after it goes too, so no gap is
		// left.
		if (!startHelperDismissed.value) {
			val onDismissStartHelper: () -> Unit = remember(scope, prefs) {
        		 {
        			// The state flips first, so the card disappears at once without waiting for
        			// the preference write.
        			startHelperDismissed.value = true
        			// runCatching swallows any failure of the write, so the card stays hidden for
        			// now even if the dismissal is not saved.
        			scope.launch { kotlin.runCatching { prefs.dismissStartHelper() } }
        		}
			}
			StartHelperCard(onDismissStartHelper)
			androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
		}
		if (simpleMode) {
			androidx.compose.material3.Text("Нужна помощь?", color = com.prinevio.mobile.ui.theme.appColors.textPrimary, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
			androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
			androidx.compose.material3.Text("Выберите, что случилось, — поможем по шагам.", color = com.prinevio.mobile.ui.theme.appColors.textSecondary, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
			androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
		}
		// This button is shown in both modes.
		com.prinevio.mobile.ui.theme.PrimaryButton("Создать заявку", onCreateRequest)
		if (simpleMode) {
			androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
			com.prinevio.mobile.ui.theme.SecondaryButton("Позвоните мне", onCallback)
		}
	}
}
