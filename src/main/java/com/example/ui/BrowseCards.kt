package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.PageEntity
import com.example.data.database.ProductEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextGray

/** One page in a list: a placeholder box for the logo, the name and a subtitle line. */
@Composable
fun BrowsePageCard(page: PageEntity, subtitle: String, onOpen: () -> Unit) {
    BrowseCard(
        icon = { Icon(Icons.Default.Storefront, contentDescription = null, tint = AmberPrimary) },
        title = page.name,
        subtitle = subtitle,
        onOpen = onOpen
    )
}

/** One product in a list: title, price with currency, and a subtitle line (its page). */
@Composable
fun BrowseProductCard(product: ProductEntity, subtitle: String, onOpen: () -> Unit) {
    BrowseCard(
        icon = { Icon(Icons.Default.Inventory2, contentDescription = null, tint = AmberPrimary) },
        title = product.title,
        subtitle = listOf(browsePrice(product), subtitle).filter { it.isNotBlank() }.joinToString(" · "),
        onOpen = onOpen
    )
}

fun browsePrice(product: ProductEntity): String {
    val amount = if (product.price % 1.0 == 0.0) product.price.toLong().toString() else product.price.toString()
    return "$amount ${product.currency}"
}

@Composable
private fun BrowseCard(icon: @Composable () -> Unit, title: String, subtitle: String, onOpen: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = RoundedCornerShape(10.dp),
                color = AmberPrimary.copy(alpha = 0.15f)
            ) {
                Box(contentAlignment = Alignment.Center) { icon() }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = TextGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
