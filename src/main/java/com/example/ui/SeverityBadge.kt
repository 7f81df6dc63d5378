package com.example.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.SystemErrorEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError

/** The error's severity, coloured like the badge tint behind it. */
@Composable
fun SeverityBadge(err: SystemErrorEntity) {
    Text(
        text = err.severity,
        color = when (err.severity) {
            "CRITICAL" -> RedError
            "WARNING" -> AmberPrimary
            else -> GreenSuccess
        },
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
