package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holding the lambda as a val of an object creates it once, so every caller passing hints gets
 * the same instance. It captures no state, so the three hints, their order and the 16.dp gaps
 * between them are fixed here.
 */
internal object ComposableSingletonsWelcomeScreen {
    // Card content of the welcome screen: three short usage hints.
    internal val hints: @Composable ColumnScope.() -> Unit = {
        WelcomePoint(
            icon = Icons.Outlined.ReceiptLong,
            title = "Оставьте заявку",
            description = "Выберите услугу и кратко опишите ситуацию — менеджер возьмёт её в работу."
        )
        Spacer(modifier = Modifier.height(16.dp))
        WelcomePoint(
            icon = Icons.Outlined.VerifiedUser,
            title = "Следите за этапами",
            description = "Статус и история изменений доступны в разделе «Заявки»."
        )
        Spacer(modifier = Modifier.height(16.dp))
        WelcomePoint(
            icon = Icons.Outlined.ChatBubbleOutline,
            title = "Общайтесь в чате",
            description = "Отвечайте менеджеру, отправляйте фото и голосовые сообщения прямо в приложении."
        )
    }
}
