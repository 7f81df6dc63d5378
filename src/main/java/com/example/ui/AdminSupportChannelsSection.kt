package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.SupportChannelEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/** Every support channel, added and edited through SupportChannelEditDialog; show/hide, archive, restore, purge. */
@Composable
fun AdminSupportChannelsSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val channels by remember { repository.getAllSupportChannelsAdmin() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<SupportChannelEntity?>(null) }
    var toPurge by remember { mutableStateOf<SupportChannelEntity?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { adding = true },
            colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
            modifier = Modifier.fillMaxWidth()
        ) { Text("إضافة قناة دعم", color = SlateDarkBackground, fontWeight = FontWeight.Bold) }
        if (channels.isEmpty()) AdminEmptyText("لا توجد قنوات دعم")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(channels, key = { it.id }) { ch ->
                AdminCard {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(ch.iconEmoji.ifBlank { "🌐" }, fontSize = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(ch.nameAr, color = TextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                if (ch.isDeleted) DeletedLabel() else if (!ch.isVisible) HiddenLabel()
                            }
                            Text("${ch.platform} • ${ch.contactValue}", color = TextGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        if (!ch.isDeleted) {
                            IconButton(onClick = { editing = ch }, modifier = Modifier.size(34.dp)) { EditIcon() }
                            IconButton(onClick = {
                                scope.adminAction(viewModel, if (ch.isVisible) "تم إخفاء القناة" else "تم إظهار القناة") {
                                    repository.toggleSupportChannelVisibility(ch.id, !ch.isVisible)
                                }
                            }, modifier = Modifier.size(34.dp)) {
                                Icon(
                                    if (ch.isVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                    contentDescription = if (ch.isVisible) "إخفاء القناة" else "إظهار القناة",
                                    modifier = Modifier.size(18.dp),
                                    tint = if (ch.isVisible) TextWhite else TextGray
                                )
                            }
                            IconButton(onClick = {
                                scope.adminAction(viewModel, "تمت أرشفة القناة") { repository.softDeleteSupportChannel(ch.id) }
                            }, modifier = Modifier.size(34.dp)) { DeleteIcon() }
                        } else {
                            IconButton(onClick = {
                                scope.adminAction(viewModel, "تمت استعادة القناة") { repository.restoreSupportChannel(ch.id) }
                            }, modifier = Modifier.size(34.dp)) { RestoreIcon() }
                            IconButton(onClick = { toPurge = ch }, modifier = Modifier.size(34.dp)) { PurgeIcon() }
                        }
                    }
                }
            }
        }
    }

    if (adding) {
        SupportChannelEditDialog(null, onDismiss = { adding = false }) { ar, en, tr, platform, contact, emoji ->
            scope.adminAction(viewModel, "تمت إضافة القناة") {
                repository.addSupportChannel(
                    SupportChannelEntity(nameAr = ar, nameEn = en, nameTr = tr, platform = platform, contactValue = contact, iconEmoji = emoji, sortOrder = channels.size)
                )
            }
            adding = false
        }
    }
    editing?.let { ch ->
        // The dialog seeds its fields once, so each channel gets its own instance.
        key(ch.id) {
            SupportChannelEditDialog(ch, onDismiss = { editing = null }) { ar, en, tr, platform, contact, emoji ->
                scope.adminAction(viewModel, "تم تحديث القناة") {
                    repository.updateSupportChannel(ch.copy(nameAr = ar, nameEn = en, nameTr = tr, platform = platform, contactValue = contact, iconEmoji = emoji))
                }
                editing = null
            }
        }
    }
    toPurge?.let { ch ->
        AdminConfirmDialog(
            title = "حذف القناة نهائياً",
            text = "ستُحذف القناة \"${ch.nameAr}\" من السحابة نهائياً.",
            confirmLabel = "حذف نهائياً",
            onConfirm = { scope.adminAction(viewModel, "تم حذف القناة نهائياً") { repository.deleteSupportChannelPermanently(ch.id) } },
            onDismiss = { toPurge = null }
        )
    }
}
