/*
 * Shows a two-party chat and lets the user send messages and delete the history. The sender is the
 * stored active user, or "ADMIN" when an admin is logged in and the peer is not "ADMIN". That
 * sender and the peer key a repository flow of messages, which feeds a lazy list of ChatBubble
 * items. An effect keyed on the sender and the message count scrolls to the newest bubble and then
 * marks the chat read. The bottom bar sends the typed text in a coroutine. The top bar's delete
 * button opens a confirmation dialog, and confirming it deletes the pair's history through
 * adminAction.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.ChatMessageEntity
import com.example.data.database.sendChatMessage
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * The messages between the active user and [userId], oldest first; send, mark read on open,
 * delete the history after a confirmation. A user's chat with support has "ADMIN" as [userId]; a
 * logged-in admin answering a user writes as "ADMIN".
 */
@Composable
fun UserChatScreen(viewModel: MainViewModel, userId: String) {
    val repository = viewModel.repository
    val scope = rememberCoroutineScope()
    // This starts as null. While it is null and no admin is logged in, there is no message flow,
    // and both sending and deleting return early.
    val activeUserId by repository.activeUserId.collectAsStateWithLifecycle(initialValue = null)
    val isAdmin by viewModel.isAdminLoggedIn().collectAsStateWithLifecycle()
    // For example, an admin opening user "u1" writes as "ADMIN". An admin opening the "ADMIN"
    // chat, or any non-admin, writes as the active user id, which may still be null.
    val me = if (isAdmin && !userId.equals("ADMIN", ignoreCase = true)) "ADMIN" else activeUserId
    // The remember is keyed on the pair, so a change of sender or peer builds and collects a fresh
    // flow. Without the keys, the first pair's flow would stay in use.
    val messages by remember(me, userId) {
        if (me == null) emptyFlow() else repository.getChatMessagesBetween(me, userId)
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // This list is used only to turn the peer's id into a display name for the title.
    val users by remember { repository.getAllUsers() }.collectAsStateWithLifecycle(initialValue = emptyList())
    var text by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // What the other side sent is marked read when the chat opens and as new messages arrive. The list
    // scrolls first: where effects run unconfined (Compose UI tests), what follows an IO call resumes on
    // the IO thread, and a scroll there races the UI thread's layout.
    LaunchedEffect(me, messages.size) {
        // The key is messages.size, so this reruns when a message is added or removed, but not
        // when an existing message changes, such as its read flag.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
        // The peer is passed first and the reader second.
        if (me != null) repository.markChatAsRead(userId, me)
    }

    // A peer of "ADMIN", in any case, gets the support title. Otherwise the title uses the peer's
    // name, or the raw id when no user matches or the name is blank.
    val title = if (userId.equals("ADMIN", ignoreCase = true)) "محادثة الدعم الفني"
    else "المحادثة مع " + (users.find { it.id == userId }?.name?.ifBlank { null } ?: userId)

    Scaffold(
        topBar = {
            BackTopBar(title, viewModel) {
                // The button is disabled while the history is empty, so the dialog only opens when
                // there is something to delete.
                IconButton(onClick = { confirmDelete = true }, enabled = messages.isNotEmpty()) {
                    Icon(Icons.Default.DeleteSweep, contentDescription = "حذف المحادثة", tint = RedError)
                }
            }
        },
        bottomBar = {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("اكتب رسالتك...") },
                    maxLines = 4,
                    modifier = Modifier.weight(1f)
                )
                // With no sender, the tap returns early and the typed text stays in the field.
                // Otherwise the text is captured and the field cleared before the launch, so a
                // quick second tap would only send a blank message.
                IconButton(onClick = {
                    val sender = me ?: return@IconButton
                    val message = text
                    text = ""
                    // sendChatMessage sends nothing for a blank message.
                    scope.launch { repository.sendChatMessage(sender, userId, message) }
                }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "إرسال", tint = AmberPrimary)
                }
            }
        }
    ) { padding ->
        if (messages.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("لا توجد رسائل بعد، ابدأ المحادثة", color = TextGray)
            }
        } else {
            // listState is shared with the effect above, which scrolls it to the last item.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Ownership is compared ignoring case, so a sender id with different letter case
                // still counts as the user's own message.
                items(messages) { msg -> ChatBubble(msg, mine = msg.senderId.equals(me, ignoreCase = true)) }
            }
        }
    }

    if (confirmDelete) {
        // Confirming closes the dialog before the sender is checked, so the dialog also closes
        // when there is no sender. The tests show adminAction posting the given success text, or
        // the failure's message, to appFeedback.
        ConfirmActionDialog(
            title = "حذف المحادثة",
            message = "سيتم حذف جميع الرسائل في هذه المحادثة نهائياً.",
            onConfirm = {
                confirmDelete = false
                val owner = me ?: return@ConfirmActionDialog
                scope.adminAction(viewModel, "تم حذف المحادثة") { repository.deleteChatHistoryBetween(owner, userId) }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}

/**
 * Own bubbles are amber with dark text. The other side's bubbles use the theme's surface colours.
 * Every bubble is capped at 280dp wide.
 */
@Composable
private fun ChatBubble(msg: ChatMessageEntity, mine: Boolean) {
    // The layout is right-to-left: Start is the right edge, where one's own messages sit.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterStart else Alignment.CenterEnd) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (mine) AmberPrimary else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 280.dp)
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(msg.message, color = if (mine) SlateDarkBackground else MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
                // The time is shown as 24-hour HH:mm in the device's default time zone, and
                // Locale.US keeps the digits Western. The read mark appears only on the user's own
                // messages once they are read.
                Text(
                    SimpleDateFormat("HH:mm", Locale.US).format(Date(msg.timestamp)) + if (mine && msg.isRead) " ✓✓" else "",
                    color = if (mine) SlateDarkBackground else TextGray,
                    fontSize = 10.sp
                )
            }
        }
    }
}
