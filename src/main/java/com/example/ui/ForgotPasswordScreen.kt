/*
 * Collects an e-mail address, validates it with AuthValidator when the button is pressed, and only
 * then calls sendPasswordResetLink in a coroutine. Whatever message the repository returns is
 * shown in a panel below the button. The field's error is set by validation and cleared on the
 * next edit. The button is disabled and shows a spinner while a request is in flight.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import com.example.data.auth.AuthValidator
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

// Sends the reset link and shows the answer sendPasswordResetLink gives
@Composable
fun ForgotPasswordScreen(viewModel: MainViewModel) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    // Null means no error; it drives both isError and the supporting text under the field.
    var emailError by remember { mutableStateOf<String?>(null) }
    // Holds the repository's reply as is, whether it reports success or failure; the panel appears
    // only once this is non-null.
    var resultMessage by remember { mutableStateOf<String?>(null) }
    var isSending by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar("استعادة كلمة المرور", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("أدخل بريدك الإلكتروني المسجّل وسنرسل إليك رابطاً لإعادة تعيين كلمة المرور.", color = TextGray, fontSize = 14.sp)
            // Every keystroke passes through SafeInput.cleanEmail, and any earlier validation
            // error is cleared.
            OutlinedTextField(
                value = email,
                onValueChange = { email = SafeInput.cleanEmail(it); emailError = null },
                label = { Text("البريد الإلكتروني") },
                singleLine = true,
                isError = emailError != null,
                supportingText = emailError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            // Validation runs at click time, and the request is launched only when validateEmail
            // returns no error message.
            Button(
                onClick = {
                    emailError = AuthValidator.validateEmail(email).errorMessage
                    if (emailError == null) {
                        scope.launch {
                            isSending = true
                            // Sends the trimmed address; each reply replaces the previous message.
                            resultMessage = viewModel.repository.sendPasswordResetLink(email.trim())
                            isSending = false
                        }
                    }
                },
                enabled = !isSending,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner replaces the label while sending, and `enabled` blocks a second
                // request.
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text("إرسال رابط إعادة التعيين", fontWeight = FontWeight.Bold)
                }
            }
            resultMessage?.let { message ->
                Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
                    Text(message, modifier = Modifier.padding(12.dp), fontSize = 14.sp)
                }
            }
        }
    }
}
