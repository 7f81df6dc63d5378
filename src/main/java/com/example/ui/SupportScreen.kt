package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.SupportChannelEntity
import com.example.data.database.languageFlow
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray

/**
 * The active support channels (the built-in AdminSupportConfig contacts until the server has
 * some), each opening its platform through launchSocialAppOrBrowser, and the chat with the support
 * team ("ADMIN").
 */
@Composable
fun SupportScreen(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val context = LocalContext.current
    val channels by remember { repository.getActiveSupportChannels() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val language by remember { repository.languageFlow }.collectAsStateWithLifecycle(initialValue = "ar")

    Scaffold(
        topBar = {
            BackTopBar("الدعم الفني", viewModel)
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = AmberPrimary,
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.navigateTo(Screen.UserChat("ADMIN")) }
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("💬", fontSize = 22.sp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("محادثة فريق الدعم", color = SlateDarkBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("راسلنا مباشرة من داخل التطبيق", color = SlateDarkBackground, fontSize = 12.sp)
                        }
                    }
                }
            }
            item {
                Text("قنوات التواصل", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            items(channels, key = { it.id }) { channel ->
                SupportChannelCard(channel, supportChannelName(channel, language)) {
                    launchSocialAppOrBrowser(context, channel.platform, channel.contactValue)
                }
            }
        }
    }
}

/** The channel's name in the app language, the Arabic one when that is blank. */
private fun supportChannelName(channel: SupportChannelEntity, language: String): String = when (language.lowercase()) {
    "en" -> channel.nameEn
    "tr" -> channel.nameTr
    else -> channel.nameAr
}.ifBlank { channel.nameAr }

@Composable
private fun SupportChannelCard(channel: SupportChannelEntity, name: String, onOpen: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(channel.iconEmoji.ifBlank { "🌐" }, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(channel.contactValue, color = TextGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
