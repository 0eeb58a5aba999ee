/*
 * Builds the Compose welcome screen as one scrollable column split into two blocks. The top block
 * has a brand row, a subtitle, a greeting, an intro paragraph and a card of three feature points.
 * The bottom block has the start button and two small notes. The screen keeps no state of its own
 * apart from its scroll position, and its only output is the onStart callback. WelcomePoint draws
 * each feature row in the card.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.appColors

@Composable
fun WelcomeScreen(onStart: () -> Unit) {
    // Insets padding comes before verticalScroll, so the scrolling viewport stays inside the safe
    // drawing area. The padding after it applies to the scrolled content. SpaceBetween puts the
    // two inner columns at the top and bottom, with any leftover height between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            Spacer(Modifier.height(24.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Draws a 14dp square with 3dp rounded corners in the accent colour, as a mark
                // before the headline text.
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(appColors.accent)
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "//del-info",
                    style = MaterialTheme.typography.headlineLarge,
                    color = appColors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Сервисный центр",
                style = MaterialTheme.typography.bodyLarge,
                color = appColors.textSecondary
            )

            Spacer(Modifier.height(32.dp))
            Text(
                "Добро пожаловать",
                style = MaterialTheme.typography.headlineMedium,
                color = appColors.textPrimary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Помогаем удалить нежелательную информацию и сопровождаем обращение на каждом этапе — просто и прозрачно.",
                style = MaterialTheme.typography.bodyLarge,
                color = appColors.textSecondary
            )
            Spacer(Modifier.height(24.dp))
            AppCard {
                WelcomePoint(Icons.Outlined.Lock, "Полная конфиденциальность", "Данные защищены и используются только по заявке")
                // The divider colour is a fixed literal rather than an appColors value, so theme
                // changes do not affect it. The vertical padding leaves 14dp above and below each
                // line.
                HorizontalDivider(color = Color(0xFFEEF3F8), modifier = Modifier.padding(vertical = 14.dp))
                WelcomePoint(Icons.Outlined.FactCheck, "Прозрачный процесс", "Смотрите историю заявки и статусы онлайн")
                HorizontalDivider(color = Color(0xFFEEF3F8), modifier = Modifier.padding(vertical = 14.dp))
                WelcomePoint(Icons.Outlined.Handshake, "На вашей стороне", "Поможем составить и отправить запрос")
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            // When the content is taller than the screen, SpaceBetween has no spare height to hand
            // out. This spacer keeps at least 24dp between the card and the button in that case.
            Spacer(Modifier.height(24.dp))
            // onStart is the only way this screen reports user action, and it does no navigation
            // itself. The caller decides what happens after the tap.
            PrimaryButton("Начать", onStart)
            Spacer(Modifier.height(12.dp))
            Text(
                "Полностью конфиденциально",
                modifier = Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = appColors.textMuted
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Продолжая, вы сможете войти или создать аккаунт.",
                modifier = Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = appColors.textMuted
            )
        }
    }
}

/**
 * Draws one feature row: a 40dp circular accent badge with the icon on the left, and the title
 * above the description on the right. Text widths come from the row weight, so long descriptions
 * wrap inside the card.
 */
@Composable
internal fun WelcomePoint(icon: ImageVector, title: String, description: String) {
    Row(verticalAlignment = Alignment.Top) {
        Surface(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            color = appColors.accentContainer
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A 20dp icon centred in the 40dp circle leaves 10dp on each side. The content
                // description is null because the title text next to it carries the meaning.
                Icon(icon, null, tint = appColors.accent, modifier = Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever row width is left after the 40dp badge and the
        // 14dp spacer. Long descriptions therefore wrap instead of pushing past the card edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
            Spacer(Modifier.height(2.dp))
            Text(description, style = MaterialTheme.typography.bodyMedium, color = appColors.textSecondary)
        }
    }
}
