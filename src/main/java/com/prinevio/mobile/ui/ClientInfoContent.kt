/*
 * Shows the client's name and, when present, their email and phone as rows separated by dividers,
 * followed by a chat button and, only when a phone is known, a call button. Each value is taken
 * from the client record first and falls back to the order's own client fields. The email has no
 * such fallback. The chat id goes to the caller's callback, while dialing uses the passed Context
 * directly.
 */
package com.prinevio.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.shared.api.OrderClientDto
import com.prinevio.shared.api.OrderDto

/** Client details with chat and call actions. */
@Composable
internal fun ColumnScope.ClientInfoContent(
    client: OrderClientDto?,
    order: OrderDto,
    onOpenClientChat: (clientId: String) -> Unit,
    context: Context,
) {
    // The name falls back from the client's display name to the order's client name and then to a
    // dash, so this row always appears.
    InfoRow("Имя", client?.displayName ?: order.clientName ?: "—")
    client?.email?.takeIf { it.isNotBlank() }?.let {
        RowDivider()
        InfoRow("Email", it)
    }
    // The phone is computed once so the phone row and the call button agree. Only a null client
    // phone falls back to the order's phone, so a blank one hides both.
    val phone = client?.phone ?: order.clientPhone
    if (!phone.isNullOrBlank()) {
        RowDivider()
        InfoRow("Телефон", phone)
    }
    Spacer(Modifier.height(12.dp))
    // The chat opens with the client's id, falling back to the order's client id.
    PrimaryButton("Написать клиенту", { onOpenClientChat(client?.id ?: order.clientId) })
    if (!phone.isNullOrBlank()) {
        Spacer(Modifier.height(10.dp))
        SecondaryButton("Позвонить", {
            // Failures to start the dialer are ignored.
            runCatching {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            }
        })
    }
}
