/*
 * Shows every user from the repository's getAllUsers flow, filtered in memory by a search box,
 * with per-user actions on each card and bulk actions over a set of checked ids. Each change is
 * passed to scope.adminAction together with a feedback message and a repository call, and the list
 * then shows whatever the flow emits next. Three pieces of local state drive the overlays. A
 * non-null editing opens UserEditDialog, a non-empty toDelete opens the permanent-delete
 * confirmation, and a non-empty selected shows the bulk toolbar. Permanent deletion, for one user
 * or many, always goes through that confirmation.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.UserEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkSurface
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

// Status values of the users table with their labels.
private val userStatuses = listOf("ACTIVE" to "نشط", "SUSPENDED" to "تعليق", "BANNED" to "حظر")

/** Every user, searchable, with status changes, bulk actions, archive, restore, delete and edit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminUsersSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val users by remember { repository.getAllUsers() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // The selection holds ids rather than entities, so it survives new emissions of the list. It
    // is not tied to the filter, so ids hidden by the current search stay checked and are included
    // in bulk actions.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var editing by remember { mutableStateOf<UserEntity?>(null) }
    // This list is filled from one card's button or from the bulk toolbar. An empty list means no
    // confirmation is open.
    var toDelete by remember { mutableStateOf<List<String>>(emptyList()) }

    // The query is trimmed before matching, so a search of only spaces behaves like an empty
    // search.
    val q = query.trim()
    // An empty query keeps every user. Otherwise a user matches when name, username, email or id
    // contains the query, ignoring case. For example, " ali " becomes "ali" and matches a username
    // of "Alice".
    val shown = users.filter { u -> q.isEmpty() || listOf(u.name, u.username, u.email, u.id).any { it.contains(q, ignoreCase = true) } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = SafeInput.clean(it) },
            label = { Text("بحث بالاسم أو البريد أو المعرّف") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The toolbar appears while at least one id is checked. Its count is the whole selection,
        // not only the users visible under the current search.
        if (selected.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${selected.size} محدد", color = AmberPrimary, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterVertically))
                // One bulk button per status. The ids are copied into a list before the selection
                // is cleared, because the action block runs later in a coroutine and must act on
                // the ids that were checked when the button was tapped.
                userStatuses.forEach { (status, label) ->
                    OutlinedButton(onClick = {
                        val ids = selected.toList()
                        scope.adminAction(viewModel, "تم تحديث حالة ${ids.size} مستخدم") { repository.bulkChangeUserStatus(ids, status) }
                        selected = emptySet()
                    }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("$label المحدد", fontSize = 12.sp) }
                }
                // Archiving here is the soft delete. Archived users stay in the list and offer a
                // restore button, unlike permanent deletion.
                OutlinedButton(onClick = {
                    val ids = selected.toList()
                    scope.adminAction(viewModel, "تمت أرشفة ${ids.size} مستخدم") { repository.bulkSoftDeleteUsers(ids) }
                    selected = emptySet()
                }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("أرشفة المحدد", fontSize = 12.sp) }
                // This only fills toDelete, which opens the confirmation. The selection is kept
                // until the deletion is confirmed.
                Button(
                    onClick = { toDelete = selected.toList() },
                    colors = ButtonDefaults.buttonColors(containerColor = RedError),
                    contentPadding = PaddingValues(horizontal = 10.dp)
                ) { Text("حذف المحدد نهائياً", fontSize = 12.sp) }
            }
        }
        // Shown both when there are no users and when the search filters out every one.
        if (shown.isEmpty()) AdminEmptyText("لا يوجد مستخدمون")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by user id, so Compose keeps each card with its user as filtering or
            // new emissions reorder the list. Ids must therefore be unique.
            items(shown, key = { it.id }) { user ->
                AdminCard {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The checked state is derived from the selection set. Toggling assigns a
                        // new set, so the state change triggers recomposition.
                        Checkbox(
                            checked = user.id in selected,
                            onCheckedChange = { selected = if (it) selected + user.id else selected - user.id }
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // The username stands in for a blank display name.
                            Text(user.name.ifBlank { user.username }, color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("@${user.username} • ${user.email}", color = TextGray, fontSize = 11.sp)
                            // An archived user shows the archived tag before the status. The line
                            // is red when the user is archived or the status is anything but
                            // ACTIVE, and green only for an active, unarchived user.
                            Text(
                                text = if (user.isDeleted) "مؤرشف • ${user.status}" else user.status,
                                color = if (user.isDeleted || user.status != "ACTIVE") RedError else GreenSuccess,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    FlowRow(
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Only statuses other than the current one get a button. A user in one of
                        // the three known statuses sees two buttons, and any other status value
                        // shows all three.
                        userStatuses.filter { it.first != user.status }.forEach { (status, label) ->
                            TextButton(onClick = {
                                scope.adminAction(viewModel, "تم تحديث حالة المستخدم") { repository.updateUserStatus(user.id, status) }
                            }) { Text(label, color = AmberPrimary, fontSize = 12.sp) }
                        }
                        // Editing only stores the user. The dialog below is composed while editing
                        // is non-null.
                        TextButton(onClick = { editing = user }) { Text("تعديل", color = TextWhite, fontSize = 12.sp) }
                        // Navigation takes just the user's id.
                        TextButton(onClick = { viewModel.navigateTo(Screen.UserChat(user.id)) }) { Text("مراسلة", color = TextWhite, fontSize = 12.sp) }
                        // Restore and archive are mutually exclusive, chosen by isDeleted.
                        // Permanent deletion is offered in both cases.
                        if (user.isDeleted) {
                            TextButton(onClick = {
                                scope.adminAction(viewModel, "تمت استعادة الحساب") { repository.restoreUser(user.id) }
                            }) { Text("استعادة", color = GreenSuccess, fontSize = 12.sp) }
                        } else {
                            TextButton(onClick = {
                                scope.adminAction(viewModel, "تمت أرشفة الحساب") { repository.softDeleteUser(user.id) }
                            }) { Text("أرشفة", color = TextGray, fontSize = 12.sp) }
                        }
                        TextButton(onClick = { toDelete = listOf(user.id) }) { Text("حذف نهائي", color = RedError, fontSize = 12.sp) }
                    }
                }
            }
        }
    }

    // Cancelling or saving clears editing, which removes the dialog. Saving also launches
    // updateUserProfileAdmin with the edited copy.
    editing?.let { user ->
        UserEditDialog(user, onDismiss = { editing = null }) { edited ->
            scope.adminAction(viewModel, "تم حفظ بيانات المستخدم") { repository.updateUserProfileAdmin(edited) }
            editing = null
        }
    }
    // ids captures the list that opened the dialog, and the confirm handler acts on it. After
    // confirming, those ids are removed from the selection so the toolbar no longer counts them.
    // Dismissing just empties toDelete.
    if (toDelete.isNotEmpty()) {
        val ids = toDelete
        AdminConfirmDialog(
            title = "حذف نهائي",
            text = "سيُحذف ${ids.size} حساب مع صفحاته ومنتجاته ورسائله نهائياً. لا يمكن التراجع.",
            confirmLabel = "حذف نهائياً",
            onConfirm = {
                scope.adminAction(viewModel, "تم حذف الحساب نهائياً") {
                    // A single id goes through deleteUserPermanently and several through
                    // bulkDeleteUsersPermanently.
                    if (ids.size == 1) repository.deleteUserPermanently(ids.first()) else repository.bulkDeleteUsersPermanently(ids)
                }
                selected = selected - ids.toSet()
            },
            onDismiss = { toDelete = emptyList() }
        )
    }
}

/**
 * Edits name, username, email and bio of one user in local state seeded from that entity. Save
 * passes onSave a copy with these four fields trimmed, and every other field of the entity is
 * carried over by copy. Save stays disabled while name or email is blank, while username and bio
 * may be saved empty.
 */
@Composable
private fun UserEditDialog(user: UserEntity, onDismiss: () -> Unit, onSave: (UserEntity) -> Unit) {
    // The state is seeded only on first composition. The dialog leaves composition when editing is
    // cleared, so each opening starts from the entity that was passed in.
    var name by remember { mutableStateOf(user.name) }
    var username by remember { mutableStateOf(user.username) }
    var email by remember { mutableStateOf(user.email) }
    var bio by remember { mutableStateOf(user.bio) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SlateDarkSurface,
        title = { Text("تعديل المستخدم", color = TextWhite, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = SafeInput.clean(it) }, label = { Text("الاسم") }, singleLine = true, colors = adminFieldColors())
                OutlinedTextField(username, { username = SafeInput.clean(it) }, label = { Text("اسم المستخدم") }, singleLine = true, colors = adminFieldColors())
                // The email field is filtered with cleanEmail on each keystroke, while the other
                // three use clean.
                OutlinedTextField(email, { email = SafeInput.cleanEmail(it) }, label = { Text("البريد الإلكتروني") }, singleLine = true, colors = adminFieldColors())
                OutlinedTextField(bio, { bio = SafeInput.clean(it) }, label = { Text("نبذة") }, colors = adminFieldColors())
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(user.copy(name = name.trim(), username = username.trim(), email = email.trim(), bio = bio.trim())) },
                enabled = name.isNotBlank() && email.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
            ) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء", color = TextGray) } }
    )
}
