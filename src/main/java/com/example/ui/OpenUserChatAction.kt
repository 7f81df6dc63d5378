/*
 * Returns a callback that opens the user chat screen for rep.userId when invoked.
 */
package com.example.ui

import com.example.data.database.ReportEntity

internal fun OpenUserChatAction(
    viewModel: MainViewModel,
    rep: ReportEntity
): () -> Unit {
    return { viewModel.navigateTo(Screen.UserChat(rep.userId)) }
}
