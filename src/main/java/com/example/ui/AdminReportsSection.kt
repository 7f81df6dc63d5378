package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.ReportEntity

/**
 * The report center. ReportCenterCardContent draws each whole card (status, ReportCenterEntry,
 * ReportActionButtons with the *Action lambdas); the items are keyed by report id through the lookups.
 */
@Composable
fun AdminReportsSection(viewModel: MainViewModel) {
    val reports by remember { viewModel.repository.getAllReports() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val pages by remember { viewModel.repository.allPagesIncludeDeleted }.collectAsStateWithLifecycle(initialValue = emptyList())

    if (reports.isEmpty()) AdminEmptyText("لا توجد بلاغات")
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The lookups are built here from the same list the count comes from, since this block
        // can run again for a new list before the screen recomposes.
        val list = reports
        val keyLookup = ReportCenterItemKeyLookup({ (it as ReportEntity).id }, list)
        items(
            count = list.size,
            // Report ids are never null, so every key the lookup returns is usable.
            key = { index -> keyLookup(index)!! },
            contentType = ReportCenterItemTypeLookup(ReportCenterNoContentType, list)
        ) { index ->
            val rep = list[index]
            AdminCard { ReportCenterCardContent(viewModel, rep, pages.find { it.id == rep.pageId })(this) }
        }
    }
}
