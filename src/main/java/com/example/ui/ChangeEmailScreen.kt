package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.auth.AuthValidator
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

/** A new e-mail, checked by AuthValidator.validateEmail, saved with updateEmail. */
@Composable
fun ChangeEmailScreen(viewModel: MainViewModel) {
    val scope = rememberCoroutineScope()
    val user by viewModel.repository.activeUser.collectAsStateWithLifecycle(initialValue = null)
    var email by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar("تغيير البريد الإلكتروني", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("البريد الحالي: ${user?.email ?: ""}", color = TextGray, fontSize = 13.sp)
            OutlinedTextField(
                value = email,
                onValueChange = { email = SafeInput.cleanEmail(it); emailError = null },
                label = { Text("البريد الإلكتروني الجديد") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                isError = emailError != null,
                supportingText = emailError?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    emailError = AuthValidator.validateEmail(email).errorMessage
                    if (emailError != null) return@Button
                    saving = true
                    scope.launch {
                        val ok = try { viewModel.repository.updateEmail(email.trim()) } catch (e: Exception) { false }
                        if (ok) {
                            viewModel.showFeedback("تم تغيير البريد الإلكتروني")
                            viewModel.navigateBack()
                        } else {
                            viewModel.showFeedback("تعذر تغيير البريد الإلكتروني", false)
                        }
                        saving = false
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("حفظ البريد الإلكتروني", fontWeight = FontWeight.Bold)
            }
        }
    }
}
