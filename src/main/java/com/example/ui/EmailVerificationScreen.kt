/*
 * Waits for the user to confirm the address the link was sent to, shown here, and offers three
 * actions: check again, resend the link, or return to sign-in. A successful check sets the active
 * session, refreshes all tables, shows success feedback and replaces the back stack with the
 * dashboard. A failed check shows failure feedback and leaves the user here. Both network actions
 * share one busy flag that disables both buttons while either runs.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

// The account waits here until its e-mail link is opened; check again, resend, or go back
@Composable
fun EmailVerificationScreen(viewModel: MainViewModel, userId: String, email: String) {
    val scope = rememberCoroutineScope()
    // Shared by the check and resend buttons, so neither can start while the other is running.
    var isBusy by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar("تأكيد البريد الإلكتروني", viewModel)
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.MarkEmailUnread, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(72.dp))
                Text("تحقق من بريدك الإلكتروني", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("أرسلنا رابط التأكيد إلى:", textAlign = TextAlign.Center)
                Text(email, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(
                    "افتح الرابط في الرسالة ثم عد إلى هنا واضغط زر التحقق. إن لم تجد الرسالة فراجع مجلد الرسائل غير المرغوب فيها (Spam).",
                    color = TextGray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                Button(
                    onClick = {
                        scope.launch {
                            isBusy = true
                            // The user id comes from the caller; the repository answers whether
                            // that account is now verified.
                            if (viewModel.repository.checkEmailVerifiedStatus(userId)) {
                                // Same steps as a log-in: the session, then the tables (this user's row among them)
                                viewModel.repository.setActiveUserSession(userId)
                                // Awaited before navigating, so the dashboard opens only after the
                                // refresh has finished.
                                viewModel.repository.refreshAllFromSupabase()
                                viewModel.showFeedback("تم تأكيد بريدك الإلكتروني بنجاح! 🎉")
                                // navigateToRoot replaces the whole back stack, so going back
                                // cannot return to this screen.
                                viewModel.navigateToRoot(Screen.Dashboard)
                            } else {
                                // The `false` argument marks the message as a failure.
                                viewModel.showFeedback("لم يتم تأكيد البريد الإلكتروني بعد. افتح الرابط المرسل إليك ثم حاول مجدداً.", false)
                            }
                            // Cleared after either branch, so the buttons become usable again.
                            isBusy = false
                        }
                    },
                    enabled = !isBusy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // isBusy is also set by resend, so this spinner appears while a resend is
                    // running too.
                    if (isBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    } else {
                        Text("لقد أكدت بريدي، تحقق الآن", fontWeight = FontWeight.Bold)
                    }
                }

                OutlinedButton(
                    onClick = {
                        scope.launch {
                            isBusy = true
                            // Takes no user id and reports success as a Boolean, which chooses
                            // between the two messages.
                            if (viewModel.repository.resendVerificationEmail()) {
                                viewModel.showFeedback("تم إرسال رابط تأكيد جديد إلى $email")
                            } else {
                                viewModel.showFeedback("تعذر إعادة إرسال رابط التأكيد. حاول مرة أخرى لاحقاً.", false)
                            }
                            isBusy = false
                        }
                    },
                    enabled = !isBusy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("إعادة إرسال رابط التأكيد")
                }

                // Clears the back stack to sign-in without setting any session.
                TextButton(onClick = { viewModel.navigateToRoot(Screen.Auth) }) {
                    Text("العودة إلى تسجيل الدخول")
                }
            }
        }
    }
}
