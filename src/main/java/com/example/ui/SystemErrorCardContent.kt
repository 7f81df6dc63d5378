/*
 * Lays out one SystemErrorEntity as padded card content: a header row, the error message, and an
 * optional origin line, all read directly from the entity's fields. The header's left group pairs
 * a badge tinted by the severity string with a tag chip, while the timestamp sits at the far end.
 * Nothing is stored or remembered, so every value is recomputed from the passed entity on each
 * recomposition.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.database.SystemErrorEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkSurfaceVariant
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/**
 * Card content for a system error: severity badge and tag with the timestamp,
 * the message truncated to two lines, and the screen/function origin when known.
 */
@Composable
fun ColumnScope.SystemErrorCardContent(err: SystemErrorEntity) {
    Column(modifier = Modifier.padding(14.dp)) {
        // SpaceBetween pushes the badge group to the start and the timestamp to the end across the
        // full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the exact strings CRITICAL and WARNING get red or amber; any other value,
                // including lowercase or empty, falls back to green, each at 20% opacity.
                val severityBg = when (err.severity) {
                    "CRITICAL" -> RedError.copy(alpha = 0.2f)
                    "WARNING" -> AmberPrimary.copy(alpha = 0.2f)
                    else -> GreenSuccess.copy(alpha = 0.2f)
                }

                // The rounded 4dp surface supplies the tinted background, and SeverityBadge draws
                // what sits on it.
                Surface(shape = RoundedCornerShape(4.dp), color = severityBg) {
                    SeverityBadge(err)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The tag chip uses a fixed surface-variant color whatever the severity.
                Surface(shape = RoundedCornerShape(4.dp), color = SlateDarkSurfaceVariant) {
                    SystemErrorTag(err)
                }
            }
            // A blank timestamp shows a fixed placeholder text instead of an empty cell.
            Text(
                text = if (err.timestamp.isBlank()) "الآن" else err.timestamp,
                color = TextGray,
                fontSize = 10.sp
            )
        }

        Spacer(modifier = Modifier.height(6.dp))
        // Long messages are cut after two lines with an ellipsis, so the card height stays
        // bounded.
        Text(
            text = err.errorMessage,
            color = TextWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // Shown when either field has text; the other is then printed empty after its label, so a
        // set screen with a blank function leaves a trailing empty value.
        if (err.screen.isNotBlank() || err.functionName.isNotBlank()) {
            Text(
                text = "الشاشة: ${err.screen} | الدالة: ${err.functionName}",
                color = TextGray,
                fontSize = 11.sp
            )
        }
    }
}
