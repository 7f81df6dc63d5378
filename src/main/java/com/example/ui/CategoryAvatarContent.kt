package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.database.CategoryEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError

/** Centered category icon inside the avatar; red for deleted categories, like the avatar tint. */
@Composable
fun CategoryAvatarContent(category: CategoryEntity) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Default.Category,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (category.isDeleted) RedError else AmberPrimary
        )
    }
}
