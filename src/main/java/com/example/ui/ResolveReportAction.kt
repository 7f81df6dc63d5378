/*
 * Returns a callback that marks rep RESOLVED through viewModel.updateReportStatus when invoked.
 */
package com.example.ui

import com.example.data.database.ReportEntity

internal fun ResolveReportAction(
    viewModel: MainViewModel,
    rep: ReportEntity
): () -> Unit {
    return { viewModel.updateReportStatus(rep.id, "RESOLVED") }
}
