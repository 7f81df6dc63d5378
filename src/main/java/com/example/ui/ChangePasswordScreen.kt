package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.auth.AuthValidator
import kotlinx.coroutines.launch

/** A new password and its confirmation, checked by AuthValidator, saved with updatePassword. */
@Composable
fun ChangePasswordScreen(viewModel: MainViewModel) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var confirmError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar("تغيير كلمة المرور", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; passwordError = null },
                label = { Text("كلمة المرور الجديدة") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                isError = passwordError != null,
                supportingText = passwordError?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it; confirmError = null },
                label = { Text("تأكيد كلمة المرور") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                isError = confirmError != null,
                supportingText = confirmError?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    passwordError = AuthValidator.validatePassword(password).errorMessage
                    confirmError = AuthValidator.validateConfirmPassword(password, confirm).errorMessage
                    if (passwordError != null || confirmError != null) return@Button
                    saving = true
                    scope.launch {
                        if (viewModel.repository.updatePassword(password)) {
                            viewModel.showFeedback("تم تغيير كلمة المرور بنجاح")
                            viewModel.navigateBack()
                        } else {
                            viewModel.showFeedback("تعذر تغيير كلمة المرور، سجّل الدخول من جديد ثم حاول مرة أخرى", false)
                        }
                        saving = false
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("حفظ كلمة المرور", fontWeight = FontWeight.Bold)
            }
        }
    }
}
