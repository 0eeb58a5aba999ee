package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.ChoiceChipRow

/** The urgency + contact-method chip groups. */
@Composable
private fun ColumnScope.OrderEditChoiceChipsContent(
    urgency: MutableState<String>,
    contact: MutableState<String>,
) {
    // The selected value is the chosen option's string, and tapping a chip replaces it.
    ChoiceChipRow(
        urgencyOptions,
        urgency.value,
        { urgency.value = it },
    )
    Spacer(Modifier.height(14.dp))
    // Works the same way for the contact method.
    ChoiceChipRow(
        contactOptions,
        contact.value,
        { contact.value = it },
    )
}
