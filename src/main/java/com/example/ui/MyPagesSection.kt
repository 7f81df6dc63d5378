package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.PageEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextGray
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest

/** The active user's pages, archived ones included; each opens its EditPage (for the Profile). */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@Composable
fun MyPagesSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val pagesFlow = remember {
        repository.activeUserId.flatMapLatest { id -> if (id == null) emptyFlow() else repository.getAllPagesByOwnerIncludeDeleted(id) }
    }
    val pages by pagesFlow.collectAsState(initial = emptyList<PageEntity>())

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("صفحاتي", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (pages.isEmpty()) Text("لا توجد صفحات بعد", color = TextGray, fontSize = 12.sp)
        pages.forEach { page ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.navigateTo(Screen.EditPage(page.id)) }
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(page.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (!page.isVisible) HiddenLabel()
                    if (page.isDeleted) DeletedLabel()
                }
            }
        }
    }
}
