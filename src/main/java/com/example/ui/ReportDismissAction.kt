package com.example.ui

import com.example.data.database.ReportEntity

internal fun ReportDismissAction(
    viewModel: MainViewModel,
    rep: ReportEntity
): () -> Unit {
    // Removes this report, so its card leaves the report center. The reported page is not touched.
    return { viewModel.deleteReport(rep.id) }
}
