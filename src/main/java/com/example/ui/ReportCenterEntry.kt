/*
 * Draws one report card as a composable, with a header row holding a storefront icon and the
 * reported page's name, a row with the reason label and rep.reason, and a reporter line showing
 * rep.userId. The report and its optional page are captured at construction and drawn on each
 * invoke() call, so callers write ReportCenterEntry(rep, page)() inside composition.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.PageEntity
import com.example.data.database.ReportEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/**
 * reportedPage may be null; the header then falls back to the pageId label and no disabled marker
 * appears.
 */
internal class ReportCenterEntry(
    private val rep: ReportEntity,
    private val reportedPage: PageEntity?
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Target Page
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Storefront, contentDescription = null, modifier = Modifier.size(16.dp), tint = AmberPrimary)
                Spacer(Modifier.width(6.dp))
                // Without a loaded page, the fallback label is built from the id, so pageId 42
                // gives a label ending in #42.
                Text(
                    text = reportedPage?.name ?: "المحل رقم #${rep.pageId}",
                    color = TextWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                // Show if the page is soft-deleted
                if (reportedPage?.isDeleted == true) {
                    // The == true check treats a null page as not deleted, so the marker needs a
                    // loaded page flagged deleted.
                    Spacer(Modifier.width(6.dp))
                    Text("(معطل حالياً)", color = RedError, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(6.dp))

            // Reason
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("سبب البلاغ: ", color = RedError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(rep.reason, color = TextWhite, fontSize = 12.sp)
            }

            Spacer(Modifier.height(4.dp))

            // Reporter
            Text("المبلّغ: ${rep.userId}", color = TextGray, fontSize = 11.sp)
        }
    }
}
