package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.auth.AuthResult
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

// The admin accounts the code names: the auto-verified owners of AuthManager.loginWithEmailResult
// and the admins of OsmanRepository.activeUser.
private val adminEmails = listOf("owner@mail.example", "owner@app.example", "admin@mail.example", "support@company.example")

@Composable
fun AdminLoginScreen(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar("دخول الإدارة", viewModel)
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Icon(Icons.Default.AdminPanelSettings, contentDescription = null, modifier = Modifier.size(64.dp), tint = AmberPrimary)
                Text("لوحة تحكم المنصة", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("هذه المنطقة مخصصة لمدراء المنصة فقط، وتُسجَّل كل محاولة دخول.", color = TextGray, fontSize = 12.sp)
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = SafeInput.cleanEmail(it); error = null },
                    label = { Text("البريد الإلكتروني للمدير") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; error = null },
                    label = { Text("كلمة المرور") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                error?.let { Text(it, color = RedError, fontSize = 13.sp) }
                Button(
                    onClick = {
                        if (email.isBlank() || password.isBlank()) {
                            error = "يرجى إدخال البريد الإلكتروني وكلمة المرور."
                            return@Button
                        }
                        loading = true
                        scope.launch {
                            val mail = email.trim()
                            // Only a named admin account is passed on to the log-in; any other is refused here.
                            val result = if (adminEmails.any { it.equals(mail, ignoreCase = true) }) repository.loginWithEmail(mail, password) else null
                            if (result is AuthResult.Success) {
                                repository.logAdminAccess(mail, "SUCCESS")
                                viewModel._isAdminLoggedIn.value = true
                                viewModel.navigateBack()
                                viewModel.navigateTo(Screen.AdminPanel)
                            } else {
                                repository.logAdminAccess(mail, "FAILED")
                                error = when (result) {
                                    null -> "هذا الحساب لا يملك صلاحيات الإدارة."
                                    is AuthResult.Error -> result.message
                                    is AuthResult.AccountBanned -> result.reason
                                    else -> "يرجى تأكيد البريد الإلكتروني أولاً."
                                }
                            }
                            loading = false
                        }
                    },
                    enabled = !loading,
                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = SlateDarkBackground, strokeWidth = 2.dp)
                    } else {
                        Text("دخول إلى لوحة الإدارة", color = SlateDarkBackground, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
