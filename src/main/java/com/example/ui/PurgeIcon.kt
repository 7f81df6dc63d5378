package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.RedError

@Composable
fun PurgeIcon() {
    Icon(
        imageVector = Icons.Default.DeleteForever,
        contentDescription = "حذف نهائي",
        modifier = Modifier.size(18.dp),
        tint = RedError
    )
}
