/*
 * Returns a callback that marks rep IGNORED through viewModel.updateReportStatus when invoked.
 */
package com.example.ui

import com.example.data.database.ReportEntity

internal fun IgnoreReportAction(
    viewModel: MainViewModel,
    rep: ReportEntity
): () -> Unit {
    return { viewModel.updateReportStatus(rep.id, "IGNORED") }
}
