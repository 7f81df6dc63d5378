package com.example.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.SystemErrorEntity
import com.example.ui.theme.TextGray

/** Where the error was logged from (source), next to the severity badge. */
@Composable
fun SystemErrorTag(err: SystemErrorEntity) {
    Text(
        text = err.source,
        color = TextGray,
        fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
