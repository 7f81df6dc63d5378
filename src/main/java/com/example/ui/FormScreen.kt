package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** An owner's form: the back top bar over a scrolling column of fields. */
@Composable
fun FormScreen(title: String, viewModel: MainViewModel, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            BackTopBar(title, viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * Runs one repository action of a form with [busy] set meanwhile, showing its failure's message (else
 * [failure]); returns whether it succeeded.
 */
suspend fun MainViewModel.performFormAction(failure: String, busy: MutableState<Boolean>, action: suspend () -> Unit): Boolean = try {
    busy.value = true
    action()
    true
} catch (e: Exception) {
    showFeedback(e.message ?: failure, false)
    false
} finally {
    busy.value = false
}
