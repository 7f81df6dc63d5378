/*
 * Draws a small bold amber badge reading as hidden.
 */
package com.example.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary

/** Status label of a hidden category, drawn on the amber-tinted surface. */
@Composable
fun HiddenLabel() {
    // No background is drawn here; the text colour and padding are the only styling.
    Text(
        text = "مخفي",
        color = AmberPrimary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
