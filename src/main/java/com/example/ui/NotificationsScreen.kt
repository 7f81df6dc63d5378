package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.NotificationEntity
import com.example.data.database.NotificationsComparator
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextGray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The active user's notifications (every notification for a logged-in admin), newest first. Also
 * feeds the unread count of the dashboard's bell.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun userNotifications(viewModel: MainViewModel): Flow<List<NotificationEntity>> {
    val repository = viewModel.repository
    val tripleFunction = NotificationsTripleFunction()
    val flatMapFunction = NotificationsFlatMapFunction(viewModel)
    return combine(repository.activeUserId, repository.activeUser, viewModel.isAdminLoggedIn()) { id, user, isAdmin ->
        tripleFunction(id, user, isAdmin)
    }.flatMapLatest { data ->
        flow<Any> { flatMapFunction(this, data) }
    }.map { list ->
        @Suppress("UNCHECKED_CAST")
        (list as List<NotificationEntity>).sortedWith(NotificationsComparator())
    }
}

@Composable
fun NotificationsScreen(viewModel: MainViewModel) {
    val notifications by remember { userNotifications(viewModel) }.collectOnMain(initialValue = emptyList())
    var opened by remember { mutableStateOf<NotificationEntity?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            BackTopBar("الإشعارات", viewModel)
        }
    ) { padding ->
        if (notifications.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("لا توجد إشعارات حالياً", color = TextGray)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(notifications, key = { it.id }) { n ->
                    NotificationCard(n) {
                        opened = n
                        // Opening marks it read; the list shows the change at once.
                        if (!n.isRead) scope.launch { viewModel.repository.markNotificationRead(n.id) }
                    }
                }
            }
        }
    }

    opened?.let { n ->
        AlertDialog(
            onDismissRequest = { opened = null },
            title = { Text(n.title, fontWeight = FontWeight.Bold) },
            text = { Text(n.message) },
            confirmButton = { TextButton(onClick = { opened = null }) { Text("حسناً") } }
        )
    }
}

@Composable
private fun NotificationCard(n: NotificationEntity, onOpen: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!n.isRead) {
                Surface(modifier = Modifier.size(10.dp), shape = CircleShape, color = AmberPrimary) {}
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(n.title, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold, fontSize = 15.sp)
                Text(n.message, color = TextGray, fontSize = 13.sp, maxLines = 2)
                Text(
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(n.createdAt)),
                    color = TextGray,
                    fontSize = 11.sp
                )
            }
        }
    }
}
