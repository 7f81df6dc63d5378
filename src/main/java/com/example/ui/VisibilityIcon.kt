/*
 * Draws an 18dp eye icon for a category: open and white when the category is visible, crossed out
 * and gray when it is hidden. The description names the action a tap would take, and the admin
 * tests find the icon by that description.
 */
package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.database.CategoryEntity
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/** Shows the category's current visibility; the button toggles it. */
@Composable
fun VisibilityIcon(category: CategoryEntity) {
    Icon(
        imageVector = if (category.isVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = if (category.isVisible) "إخفاء" else "إظهار",
        modifier = Modifier.size(18.dp),
        tint = if (category.isVisible) TextWhite else TextGray
    )
}
