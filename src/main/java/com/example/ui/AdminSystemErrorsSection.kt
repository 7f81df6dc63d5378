/*
 * Renders the error log as a header holding the count and a refresh icon, above a lazy list with
 * one card per SystemErrorEntity. The entries come from the repository's getSystemErrors flow,
 * which is collected with lifecycle awareness and starts from an empty list. The refresh calls
 * only ask the repository to reload, and the list shows whatever that flow emits afterwards.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.SystemErrorEntity
import com.example.data.database.refreshSystemErrors
import com.example.ui.theme.AmberPrimary
import kotlinx.coroutines.launch

/** The logged system errors, newest first, read again from the server on open and on refresh. */
@Composable
fun AdminSystemErrorsSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    // remember keeps a single flow instance across recompositions. A new flow on each pass would
    // restart the collection and fall back to the empty initial list every time.
    val errors by remember { repository.getSystemErrors() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    // The Unit key runs this refresh once each time the section enters composition, not on every
    // recomposition. The icon below needs the remembered scope because onClick is not a suspend
    // context.
    LaunchedEffect(Unit) { repository.refreshSystemErrors() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The count is the size of the last list the flow emitted, so it reads 0 until the
            // first emission arrives.
            Text("سجل أخطاء النظام (${errors.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { scope.launch { repository.refreshSystemErrors() } }) {
                Icon(Icons.Default.Refresh, contentDescription = "تحديث الأخطاء", tint = AmberPrimary)
            }
        }
        // The empty message is drawn in addition to the LazyColumn, which then simply has zero
        // items.
        if (errors.isEmpty()) AdminEmptyText("لا توجد أخطاء مسجلة")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Built from one list read, like the report center's lookups.
            val list = errors
            // The lambda maps an entry to its id, and keyLookup resolves keys by index against the
            // same list snapshot that feeds count and the content type.
            val keyLookup = SystemErrorItemKey({ (it as SystemErrorEntity).id }, list)
            // LazyColumn requires each key to be non-null and unique, so every entry's id must be
            // distinct within the list.
            items(
                count = list.size,
                key = { index -> keyLookup(index)!! },
                contentType = SystemErrorItemContentType(SystemErrorNullKey, list)
            ) { index ->
                AdminCard { SystemErrorCardContent(list[index]) }
            }
        }
    }
}
