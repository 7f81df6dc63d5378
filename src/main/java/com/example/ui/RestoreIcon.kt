package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.GreenSuccess

@Composable
fun RestoreIcon() {
    Icon(
        imageVector = Icons.Default.Restore,
        contentDescription = "استعادة",
        modifier = Modifier.size(18.dp),
        tint = GreenSuccess
    )
}
