package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.RedError
import kotlinx.coroutines.launch

/** Deletes the account after a confirmation (deleteAccount), then back to sign-in. */
@Composable
fun DeleteAccountScreen(viewModel: MainViewModel) {
    val scope = rememberCoroutineScope()
    var confirming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar("حذف الحساب", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("⚠️ حذف الحساب نهائي", color = RedError, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("سيتم حذف حسابك وبياناتك الشخصية ولا يمكن التراجع عن ذلك.", fontSize = 14.sp)
            Button(
                onClick = { confirming = true },
                enabled = !deleting,
                colors = ButtonDefaults.buttonColors(containerColor = RedError),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("حذف حسابي", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }

    if (confirming) {
        ConfirmActionDialog(
            title = "تأكيد حذف الحساب",
            message = "هل أنت متأكد من حذف حسابك نهائياً؟",
            onConfirm = {
                confirming = false
                deleting = true
                scope.launch {
                    // deleteAccount clears the session whatever the outcome, so sign-in follows either way.
                    val ok = viewModel.repository.deleteAccount()
                    if (ok) viewModel.showFeedback("تم حذف الحساب") else viewModel.showFeedback("تعذر حذف الحساب بالكامل، تم تسجيل الخروج", false)
                    viewModel.navigateToRoot(Screen.Auth)
                }
            },
            onDismiss = { confirming = false }
        )
    }
}
