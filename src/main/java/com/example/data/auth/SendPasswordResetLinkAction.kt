/*
 * Asks Firebase Auth to send a password-reset email and reports each outcome as an Arabic message
 * string. Errors are recognised by text in the exception message, not by exception type. If there
 * is no Firebase instance, or the error is not recognised, a generic failure message is returned.
 */
package com.example.data.auth

import android.util.Log
import kotlinx.coroutines.tasks.await

class SendPasswordResetLinkAction(
    private val email: String,
    private val authManager: AuthManager
) {
    suspend fun run(): String {
        val cleanEmail = email.trim()

        // 1. Envoi de l'e-mail de réinitialisation via Firebase Auth
        val firebaseAuth = authManager.firebaseAuth
        if (firebaseAuth != null) {
            try {
                // On success the method returns here, so the generic failure message at the end is
                // only reached after an error or when firebaseAuth is null.
                firebaseAuth.sendPasswordResetEmail(cleanEmail).await()
                return "تم إرسال رابط إعادة تعيين كلمة المرور بنجاح إلى $cleanEmail. يرجى مراجعة صندوق الوارد ومجلد الرسائل غير المرغوب فيها (Spam)."
            } catch (e: Exception) {
                Log.e("DEMO_AUTH", "Password reset failed: ${e.message}", e)
                val msg = e.message ?: ""
                // Matching is case-insensitive, and user-not-found is checked before
                // invalid-email; any other failure falls through to the generic message.
                if (msg.contains("user-not-found", ignoreCase = true)) {
                    return "هذا البريد الإلكتروني غير مسجل في النظام."
                }
                if (msg.contains("invalid-email", ignoreCase = true)) {
                    return "صيغة البريد الإلكتروني غير صحيحة."
                }
            }
        }

        // 2. Nothing was sent: no auth service, or any other error
        return "تعذر إرسال رابط إعادة تعيين كلمة المرور إلى $cleanEmail. يرجى المحاولة لاحقاً."
    }
}
