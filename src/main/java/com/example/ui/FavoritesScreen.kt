/*
 * Lists the signed-in user's favourite pages and opens a page's details when it is tapped. The
 * source switches whenever the active user changes, and an empty list shows a placeholder text
 * instead of the list.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TextGray
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun FavoritesScreen(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val favorites by remember {
        // flatMapLatest drops the previous user's query when the id changes. A null id (no one
        // signed in) yields an empty list rather than a query.
        repository.activeUserId.flatMapLatest { id -> if (id == null) flowOf(emptyList()) else repository.getFavoritePages(id) }
    }.collectOnMain(initialValue = emptyList())

    Scaffold(
        topBar = {
            BackTopBar("المفضلة", viewModel)
        }
    ) { padding ->
        if (favorites.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("لا توجد صفحات في المفضلة بعد", color = TextGray)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keyed by page id, so rows keep their identity when the list updates.
                items(favorites, key = { it.id }) { page ->
                    BrowsePageCard(page, subtitle = page.address1) { viewModel.navigateTo(Screen.PageDetails(page.id)) }
                }
            }
        }
    }
}
