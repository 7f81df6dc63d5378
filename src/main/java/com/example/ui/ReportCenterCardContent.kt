/*
 * Renders the card body for one report: a header row with a status-tinted badge, a label with the
 * report id and a dismiss button, then a dark panel showing the report entry, then a wrapping row
 * of action buttons. The instance holds the view model, the report and the optional reported page.
 * Invoking it emits the layout, and each child piece is built from those three values.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.database.PageEntity
import com.example.data.database.ReportEntity
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.SlateDarkSurfaceVariant
import com.example.ui.theme.TextGray

/** Card body for a single report in the report center. */
class ReportCenterCardContent(
    private val viewModel: MainViewModel,
    private val rep: ReportEntity,
    private val reportedPage: PageEntity?,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        card: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Badge and id label are grouped, so SpaceBetween pushes only the dismiss button
                // to the far edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color =
                                if (rep.status == "PENDING") {
                                    // Status is compared as an exact string, and PENDING gets a
                                    // red tint at 20% alpha.
                                    RedError.copy(alpha = 0.2f)
                                } else if (rep.status == "RESOLVED") {
                                    // RESOLVED gets the green tint at the same 20% alpha.
                                    GreenSuccess.copy(alpha = 0.2f)
                                } else {
                                    // Any other status, including the same words in different
                                    // case, falls back to the neutral surface colour.
                                    SlateDarkSurfaceVariant
                                },
                            content = { StatusBadgeContent(rep) },
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "بلاغ #" + rep.id,
                            fontSize = 11.sp,
                            color = TextGray,
                        )
                    },
                )
                // Keying remember on viewModel and rep keeps the same click handler across
                // recompositions and builds a new one only when either changes.
                IconButton(
                    onClick = remember(viewModel, rep) { ReportDismissAction(viewModel, rep) },
                    modifier = Modifier.size(28.dp),
                    content = { IconButtonIcon() },
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            val shape = RoundedCornerShape(10.dp)
            // reportedPage may be null and is passed through unchanged to ReportCenterEntry, which
            // is built and invoked inside this surface.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
                color = SlateDarkBackground,
                content = { ReportCenterEntry(rep, reportedPage)() },
            )
            Spacer(modifier = Modifier.height(12.dp))
            // FlowRow moves action buttons onto further lines when the width runs out, with 8 dp
            // gaps in both directions, and its scope is handed to the buttons.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = { ReportActionButtons(viewModel, rep)(this) },
            )
        }
    }
}
