package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.RedError

// One tab per section of the panel, in this order.
private val adminTabs = listOf(
    "المستخدمون", "الأقسام", "الصفحات والمنتجات", "البلاغات", "أخطاء النظام",
    "قنوات الدعم", "الإشعارات", "نشر تحديث", "السجلات والمكونات", "المحادثات"
)

@Composable
fun AdminPanelScreen(viewModel: MainViewModel) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val unreadChats by remember { viewModel.repository.getUnreadAdminMessagesCount() }.collectAsStateWithLifecycle(initialValue = 0)

    Scaffold(
        topBar = {
            BackTopBar("لوحة الإدارة", viewModel) {
                // Admin log-out: the drawer asks for the admin log-in again, and the Dashboard shows.
                IconButton(onClick = {
                    viewModel._isAdminLoggedIn.value = false
                    viewModel.navigateToRoot(Screen.Dashboard)
                }) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "خروج من الإدارة", tint = RedError)
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
                adminTabs.forEachIndexed { index, title ->
                    Tab(
                        selected = tab == index,
                        onClick = { tab = index },
                        text = { Text(if (index == 9 && unreadChats > 0) "$title ($unreadChats)" else title) }
                    )
                }
            }
            Box(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
                when (tab) {
                    0 -> AdminUsersSection(viewModel)
                    1 -> AdminCategoriesSection(viewModel)
                    2 -> AdminPagesSection(viewModel)
                    3 -> AdminReportsSection(viewModel)
                    4 -> AdminSystemErrorsSection(viewModel)
                    5 -> AdminSupportChannelsSection(viewModel)
                    6 -> AdminNotificationsSection(viewModel)
                    7 -> AdminAppUpdateSection(viewModel)
                    8 -> AdminLogsSection(viewModel)
                    else -> AdminChatInboxSection(viewModel)
                }
            }
        }
    }
}
