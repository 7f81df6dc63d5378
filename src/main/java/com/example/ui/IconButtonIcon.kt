/*
 * Draws a small grey close icon for a dismiss button.
 */
package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TextGray

/** Icon of the report card's dismiss button. */
@Composable
fun IconButtonIcon() {
    // Sized at 16dp, below Material's default icon size; the content description is what screen
    // readers announce.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "حذف البلاغ",
        modifier = Modifier.size(16.dp),
        tint = TextGray
    )
}
