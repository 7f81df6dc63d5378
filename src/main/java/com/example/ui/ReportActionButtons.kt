/*
 * Renders the action buttons for one report, and each tap calls an action object built from the
 * same view model and report. The caller composes invoke inside a FlowRow, so the buttons wrap
 * onto new lines when the width runs out. Review, Show and Delete always appear, while Resolve and
 * Ignore depend on the report's status string. Every button has an 8 dp rounded shape with 10 by 6
 * dp padding, and the filled buttons differ only in container color.
 */
package com.example.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.example.data.database.ReportEntity
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkSurfaceVariant

// Action buttons laid out in a FlowRow for a single report in the report center.
internal class ReportActionButtons(
    private val viewModel: MainViewModel,
    private val rep: ReportEntity
) {
    /**
     * Emits up to five buttons in a fixed order, and the count follows from the status. For
     * example, "RESOLVED" gives Review, Show, Ignore and Delete, and any other status except
     * "IGNORED" gives all five.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        scope: FlowRowScope
    ) {
        // Keyed on both viewModel and rep, so the handler survives recomposition and is rebuilt
        // only when a different view model or report instance is passed in.
        val onReview = remember(viewModel, rep) {
            OpenUserChatAction(
                viewModel,
                rep
            )
        }
        OutlinedButton(
            onClick = onReview,
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(
                horizontal = 10.dp,
                vertical = 6.dp
            ),
            content = { Text("Review") }
        )
        val onShow = remember(viewModel, rep) {
            OpenPageAction(
                viewModel,
                rep
            )
        }
        OutlinedButton(
            onClick = onShow,
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(
                horizontal = 10.dp,
                vertical = 6.dp
            ),
            content = { Text("Show") }
        )
        // The match is exact and case-sensitive, so a status of "resolved" still shows Resolve.
        // Because this remember sits inside the branch, its handler is dropped when the branch
        // leaves composition and rebuilt when it returns.
        if (rep.status != "RESOLVED") {
            val colors = ButtonDefaults.buttonColors(containerColor = GreenSuccess)
            val shape = RoundedCornerShape(8.dp)
            val contentPadding = PaddingValues(
                horizontal = 10.dp,
                vertical = 6.dp
            )
            val onResolve = remember(viewModel, rep) {
                ResolveReportAction(
                    viewModel,
                    rep
                )
            }
            Button(
                onClick = onResolve,
                shape = shape,
                colors = colors,
                contentPadding = contentPadding,
                content = { Text("Resolve") }
            )
        }
        // This mirrors the Resolve check, so a report is never offered the action matching its
        // current status. The two checks are independent, so an unrecognized status shows both
        // buttons.
        if (rep.status != "IGNORED") {
            val ignoreColors = ButtonDefaults.buttonColors(containerColor = SlateDarkSurfaceVariant)
            val ignoreShape = RoundedCornerShape(8.dp)
            val ignorePadding = PaddingValues(
                horizontal = 10.dp,
                vertical = 6.dp
            )
            val onIgnore = remember(viewModel, rep) {
                IgnoreReportAction(
                    viewModel,
                    rep
                )
            }
            Button(
                onClick = onIgnore,
                shape = ignoreShape,
                colors = ignoreColors,
                contentPadding = ignorePadding,
                content = { Text("Ignore") }
            )
        }
        val deleteColors = ButtonDefaults.buttonColors(containerColor = RedError)
        val deleteShape = RoundedCornerShape(8.dp)
        val deletePadding = PaddingValues(
            horizontal = 10.dp,
            vertical = 6.dp
        )
        // Delete has no status condition, so it appears even on resolved or ignored reports.
        val onDelete = remember(viewModel, rep) {
            SoftDeletePageAndResolveAction(
                viewModel,
                rep
            )
        }
        Button(
            onClick = onDelete,
            shape = deleteShape,
            colors = deleteColors,
            contentPadding = deletePadding,
            content = { Text("Delete") }
        )
    }
}
