package com.example.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.ReportEntity
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.TextGray

/** The report's status, coloured like the badge tint behind it. */
@Composable
fun StatusBadgeContent(rep: ReportEntity) {
    Text(
        text = when (rep.status) {
            "PENDING" -> "قيد المراجعة"
            "RESOLVED" -> "تم الحل"
            "IGNORED" -> "تم التجاهل"
            else -> rep.status
        },
        color = when (rep.status) {
            "PENDING" -> RedError
            "RESOLVED" -> GreenSuccess
            else -> TextGray
        },
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
