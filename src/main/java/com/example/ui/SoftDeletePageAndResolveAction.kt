/*
 * Returns a callback that soft-deletes rep's page and then marks the report RESOLVED, issuing both
 * calls in that order on every invocation.
 */
package com.example.ui

import com.example.data.database.ReportEntity

internal fun SoftDeletePageAndResolveAction(
    viewModel: MainViewModel,
    rep: ReportEntity
): () -> Unit {
    return {
        viewModel.softDeletePageAdmin(rep.pageId)
        viewModel.updateReportStatus(rep.id, "RESOLVED")
    }
}
