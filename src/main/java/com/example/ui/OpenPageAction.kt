/*
 * Returns a callback that opens the page details screen for rep.pageId when invoked.
 */
package com.example.ui

import com.example.data.database.ReportEntity

internal fun OpenPageAction(
    viewModel: MainViewModel,
    rep: ReportEntity
): () -> Unit {
    return { viewModel.navigateTo(Screen.PageDetails(rep.pageId)) }
}
