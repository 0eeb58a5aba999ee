/*
 * Defines the fixed set of navigation destinations, each carrying its route string, Russian label
 * and outlined icon.
 */
package com.prinevio.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Chats and Chat share one icon and differ only in route and label.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    data object Chats : Screen("chats", "Чаты", Icons.Outlined.ChatBubbleOutline)
    data object Chat : Screen("chat", "Чат", Icons.Outlined.ChatBubbleOutline)
    data object Tracking : Screen("tracking", "Заявки", Icons.Outlined.ReceiptLong)
    data object Profile : Screen("profile", "Профиль", Icons.Outlined.PersonOutline)
}
