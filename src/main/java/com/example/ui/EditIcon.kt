package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AmberPrimary

@Composable
fun EditIcon() {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "تعديل",
        modifier = Modifier.size(18.dp),
        tint = AmberPrimary
    )
}
