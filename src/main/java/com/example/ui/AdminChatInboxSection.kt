package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import kotlinx.coroutines.launch

/** The users' conversations with "ADMIN", newest first; each opens UserChat for the reply. */
@Composable
fun AdminChatInboxSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val messages by repository.allChatMessages.collectAsStateWithLifecycle()
    val users by remember { repository.getAllUsers() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val unread by remember { repository.getUnreadAdminMessagesCount() }.collectAsStateWithLifecycle(initialValue = 0)
    val scope = rememberCoroutineScope()

    // Conversations are keyed by the user on the other side of ADMIN.
    val conversations = messages
        .filter { it.receiverId.equals("ADMIN", ignoreCase = true) || it.senderId.equals("ADMIN", ignoreCase = true) }
        .groupBy { if (it.senderId.equals("ADMIN", ignoreCase = true)) it.receiverId else it.senderId }
        .filterKeys { !it.equals("ADMIN", ignoreCase = true) }
        .toList()
        .sortedByDescending { (_, msgs) -> msgs.maxOf { it.timestamp } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("رسائل غير مقروءة: $unread", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { scope.launch { repository.markAllAdminChatsAsRead() } }, enabled = unread > 0) {
                Text("تحديد الكل كمقروء", color = AmberPrimary)
            }
        }
        if (conversations.isEmpty()) AdminEmptyText("لا توجد محادثات")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(conversations, key = { it.first }) { (userId, msgs) ->
                val user = users.find { it.id == userId }
                val last = msgs.maxBy { it.timestamp }
                val userUnread = msgs.count { it.senderId == userId && !it.isRead }
                AdminCard(modifier = Modifier.clickable { viewModel.navigateTo(Screen.UserChat(userId)) }) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(user?.name?.ifBlank { null } ?: userId, color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text(
                                (if (last.senderId.equals("ADMIN", ignoreCase = true)) "أنت: " else "") + last.message,
                                color = TextGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                        if (userUnread > 0) {
                            Surface(shape = RoundedCornerShape(10.dp), color = AmberPrimary) {
                                Text("$userUnread", color = SlateDarkBackground, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
