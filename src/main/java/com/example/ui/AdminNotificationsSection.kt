package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A title and message to one user (id, e-mail or username, which the user's notifications all
 * match) or to ALL; every notification sent so far below.
 */
@Composable
fun AdminNotificationsSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val notifications by remember { repository.getAllNotificationsAdmin() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    var toAll by remember { mutableStateOf(true) }
    var target by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = toAll, onCheckedChange = { toAll = it })
                    Text("إرسال إلى جميع المستخدمين (ALL)", fontSize = 13.sp)
                }
                if (!toAll) {
                    OutlinedTextField(
                        value = target,
                        onValueChange = { target = SafeInput.clean(it) },
                        label = { Text("المستلم: المعرّف أو البريد أو اسم المستخدم") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(title, { title = SafeInput.clean(it) }, label = { Text("عنوان الإشعار") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(message, { message = SafeInput.clean(it) }, label = { Text("نص الإشعار") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = {
                        val to = if (toAll) "ALL" else target.trim()
                        when {
                            to.isBlank() -> viewModel.showFeedback("يرجى تحديد المستلم", false)
                            message.isBlank() -> viewModel.showFeedback("لا يمكن إرسال إشعار فارغ", false)
                            else -> {
                                scope.adminAction(viewModel, "تم إرسال الإشعار") { repository.createNotification(to, title, message) }
                                title = ""
                                message = ""
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("إرسال الإشعار", color = SlateDarkBackground, fontWeight = FontWeight.Bold) }
                Text("الإشعارات المرسلة (${notifications.size})", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
        items(notifications, key = { it.id }) { n ->
            AdminCard {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(n.title.ifBlank { "بدون عنوان" }, color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(n.message, color = TextGray, fontSize = 12.sp)
                    Text(
                        "إلى: ${n.userId} • ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(n.createdAt))}" + if (n.isRead) " • مقروء" else "",
                        color = AmberPrimary,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
