/*
 * Builds a scrolling catalog screen with a header, one clickable card per entry of a fixed
 * four-entry list, and a final call-back entry. The simple-mode flag is read once from the
 * composition local and passed down to the header and to each card. There it switches the heading
 * text and style and enlarges padding and icon sizes. A card tap is routed by the entry's type
 * string to either the removal callback or the consult callback. The last entry receives only the
 * call-back handler.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.LocalSimpleMode
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.mobile.ui.theme.appColors

/**
 * Built once at file load and read by index in CatalogScreen, so this order is the on-screen order
 * of the cards; each type string is what onConsult receives.
 */
private val catalogItems = listOf(
    CatalogItem("REMOVAL", "Удаление информации", "Уберём ссылку, пост или копию из поиска и с сайтов.", Icons.Outlined.SearchOff),
    CatalogItem("REPUTATION", "Репутация", "Поможем с отзывами и упоминаниями о вас или компании.", Icons.Outlined.RateReview),
    CatalogItem("SECURITY", "Безопасность", "Разберёмся с утечками, взломами и нежелательными звонками.", Icons.Outlined.Security),
    CatalogItem("WEBSITE", "Сайты", "Создание, защита и поддержка сайта.", Icons.Outlined.Language),
)

@Composable
fun CatalogScreen(
    onRemoval: () -> Unit,
    onConsult: (type: String) -> Unit,
    onCallback: () -> Unit,
) {
    // Read here and passed down as a plain Boolean, so the header and every card use the same
    // value within one composition.
    val simple = LocalSimpleMode.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Always the first row, ahead of every card.
        item { CatalogHeader(simple) }
        // No key is supplied, so rows are identified by their index in catalogItems.
        items(catalogItems.size) { index ->
            val item = catalogItems[index]
            CatalogCard(item, simple) {
                // Only the "REMOVAL" type has its own handler. Every other type string, including
                // a renamed or misspelled one, goes to onConsult as is.
                if (item.type == "REMOVAL") onRemoval() else onConsult(item.type)
            }
        }
        // Always the last row. The onCallback handler is wrapped in CatalogCallbackItem, and
        // Content is called with that object as receiver.
        item { with(CatalogCallbackItem(onCallback)) { Content() } }
    }
}

@Composable
private fun CatalogHeader(simple: Boolean) {
    // Simple mode swaps both the wording and the style, using headlineSmall instead of titleLarge.
    Text(
        if (simple) "Что случилось?" else "Выберите направление",
        style = if (simple) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge,
        color = appColors.textPrimary,
    )
}

/** The callback card at the foot of the catalog: the answer-time note and the call-back button. */
@Composable
internal fun ColumnScope.CatalogCallbackContent(onCallback: () -> Unit) {
    ComposableSingletonsCatalogScreen.responseTimeNote()
    Spacer(Modifier.height(8.dp))
    SecondaryButton("Позвоните мне", onCallback)
}

@Composable
private fun CatalogCard(item: CatalogItem, simple: Boolean, onClick: () -> Unit) {
    // The clickable modifier sits on the whole surface, so a tap anywhere on the card runs
    // onClick.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = appColors.surface,
        border = BorderStroke(1.dp, appColors.border),
    ) {
        // Simple mode enlarges each size here: padding is 18 dp instead of 16, the icon box 48 dp
        // instead of 42, and the icon 28 dp instead of 22.
        Row(Modifier.padding(if (simple) 18.dp else 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(if (simple) 48.dp else 42.dp), contentAlignment = Alignment.Center) {
                Surface(shape = RoundedCornerShape(12.dp), color = appColors.accentContainer, border = BorderStroke(1.dp, appColors.accentBorder)) {
                    // The 10 dp padding on each side wraps the icon, so the tile is 22 + 20 = 42
                    // dp normally and 28 + 20 = 48 dp in simple mode, matching the enclosing box;
                    // the null content description leaves the icon out of accessibility
                    // announcements.
                    Icon(item.icon, null, modifier = Modifier.padding(10.dp).size(if (simple) 28.dp else 22.dp), tint = appColors.accent)
                }
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column the width left after the icon tile, the spacers and
            // the arrow, so long descriptions wrap instead of pushing the arrow out.
            Column(Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary)
                Spacer(Modifier.height(3.dp))
                Text(item.description, style = MaterialTheme.typography.bodyMedium, color = appColors.textSecondary)
            }
            Spacer(Modifier.width(8.dp))
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = appColors.textMuted)
        }
    }
}
