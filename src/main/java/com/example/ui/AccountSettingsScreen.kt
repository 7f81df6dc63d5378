package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.TextGray

/** The account's e-mail and the ways to change the password, change the e-mail or delete the account. */
@Composable
fun AccountSettingsScreen(viewModel: MainViewModel) {
    val user by viewModel.repository.activeUser.collectAsStateWithLifecycle(initialValue = null)
    Scaffold(
        topBar = {
            BackTopBar("إعدادات الحساب", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("الحساب: ${user?.email ?: ""}", color = TextGray, fontSize = 13.sp)
            AccountSettingsItem("تغيير كلمة المرور", Icons.Default.Lock, AmberPrimary) { viewModel.navigateTo(Screen.ChangePassword) }
            AccountSettingsItem("تغيير البريد الإلكتروني", Icons.Default.Email, AmberPrimary) { viewModel.navigateTo(Screen.ChangeEmail) }
            AccountSettingsItem("حذف الحساب", Icons.Default.DeleteForever, RedError) { viewModel.navigateTo(Screen.DeleteAccount) }
        }
    }
}

@Composable
private fun AccountSettingsItem(label: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = tint)
            Spacer(Modifier.width(12.dp))
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
