/*
 * Renders the detail rows of one order into the caller's column, turning stored codes into display
 * labels through lookup maps and falling back to the raw value when a code has no entry. Optional
 * blocks appear only when their data is present. Each block after the first is preceded by
 * RowDivider, so dividers only ever sit between rows that are actually shown. A document row
 * becomes tappable only when it has a non-blank address, and a tap passes that address to openUrl.
 */
package com.prinevio.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.OrderDto
import java.util.Locale

@Composable
internal fun ColumnScope.OrderDetailColumnContent(order: OrderDto, context: Context) {
    // An unmapped or new service code still shows, as its raw string.
    val serviceLabel = serviceLabels[order.serviceType] ?: order.serviceType
    InfoRow("Направление", serviceLabel)

    // An empty list skips the whole block, so no divider or heading appears without any links
    // under it.
    if (order.links.isNotEmpty()) {
        RowDivider()
        Column {
            Text("Ссылки", color = appColors.textMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            order.links.forEach { link ->
                Text(link, color = appColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // A null value hides the row. A value missing from the map is shown as stored.
    order.urgency?.let { urgency ->
        RowDivider()
        InfoRow("Оперативность", urgencyLabels[urgency] ?: urgency)
    }
    order.contactPreference?.let { contact ->
        RowDivider()
        InfoRow("Связь", contactLabels[contact] ?: contact)
    }

    // Only the exact code "REMOVAL" shows the client block. Any clientType other than "BUSINESS",
    // null included, gets the private-person label.
    if (order.serviceType == "REMOVAL") {
        RowDivider()
        InfoRow(
            "Обращение",
            if (order.clientType == "BUSINESS") "Бизнес" else "Частное лицо",
        )
        order.companyName?.let { company ->
            RowDivider()
            InfoRow("Компания", company)
        }
        order.siteUrl?.let { site ->
            RowDivider()
            InfoRow("Сайт", site)
        }
        order.inn?.let { inn ->
            RowDivider()
            InfoRow("ИНН", inn)
        }
        // Unlike the nullable fields above, this row depends on a boolean and shows fixed text
        // rather than order data.
        if (order.confidentialityRequired) {
            RowDivider()
            InfoRow("Конфиденциальность", "Детали не передаются третьим лицам")
        }
    }

    if (order.documents.isNotEmpty()) {
        RowDivider()
        Text("Документы", color = appColors.textMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        // For example, mimeType "application/pdf" gives "PDF". With no mimeType, kind is shown
        // instead.
        order.documents.forEach { attachment ->
            val format = attachment.mimeType
                ?.substringAfterLast('/')
                ?.uppercase(Locale.ROOT)
                ?: attachment.kind
            // The link falls back to storageKey when url is null. Either may still be blank.
            val url = attachment.url ?: attachment.storageKey
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(
                            if (url.isNullOrBlank()) {
                                Modifier
                            } else {
                                Modifier.clickable { openUrl(context, url) }
                            },
                        )
                        .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Description,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = appColors.accent,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    format,
                    color = if (url.isNullOrBlank()) appColors.textPrimary else appColors.accent,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // Placed last, so a cancellation reason always follows every other row that is shown.
    order.cancelReason?.let { reason ->
        RowDivider()
        InfoRow("Причина отмены", reason)
    }
}

// Opens the link in an external app; failures such as a missing handler are ignored.
private fun openUrl(
    context: Context,
    url: String,
) {
    // Any exception from parsing or starting the activity ends up in a Result that is dropped, so
    // a failed tap does nothing and the caller is not told.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
