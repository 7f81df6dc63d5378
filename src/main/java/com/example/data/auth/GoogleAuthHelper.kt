/*
 * Runs one interactive Google sign-in through Credential Manager and turns the outcome into a
 * GoogleAuthResult instead of throwing. Each call creates its own CredentialManager, clears stored
 * credential state, and builds a Google ID option. It then requests a credential and takes the ID
 * token out of a custom credential of the Google ID token type. Cancellation maps to Cancelled,
 * and every failure path caught here maps to Error with a message for the user.
 */
package com.example.data.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption

object GoogleAuthHelper {
    /**
     * Suspends until the picker closes, so it must be called from a coroutine.
     */
    suspend fun launchGoogleAccountPicker(context: Context): GoogleAuthResult {
        return try {
            val credentialManager = CredentialManager.create(context)
            // If clearing fails, the failure is only logged, so sign-in still goes ahead.
            try {
                val clearRequest = ClearCredentialStateRequest()
                credentialManager.clearCredentialState(clearRequest)
            } catch (e: Exception) {
                android.util.Log.w("GOOGLE_AUTH", "Clear credential state warning: ${e.message}")
            }

            var webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
            if (webClientId.isBlank() || webClientId.contains("your_web_client_id")) {
                webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
            }
            // Reject placeholder or malformed OAuth web client IDs before opening the picker
            val isValidClientId = !webClientId.isBlank() &&
                !webClientId.contains("your_web_client_id") &&
                !webClientId.contains("your_project_ref") &&
                webClientId.endsWith(".apps.googleusercontent.com")
            if (!isValidClientId) {
                Log.e("GOOGLE_AUTH", "Invalid or unconfigured OAuth Web Client ID: $webClientId")
                return GoogleAuthResult.Error("تسجيل الدخول بواسطة Google يتطلب تفعيل Google Play Services وتعيين بصمة SHA-1 في Google Console.")
            }

            // Lists every Google account on the device, not only ones already authorized, and
            // turns off auto-select so the picker always shows; the server client ID sets which
            // backend the ID token is issued for.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .setAutoSelectEnabled(false)
                .build()

            val request = androidx.credentials.GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(context, request)
            val credential = result.credential

            // Any other credential type produces an Error rather than a token.
            if (credential is androidx.credentials.CustomCredential && 
                credential.type == com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                // Parsing the credential's data bundle can throw, and that lands in the generic
                // Exception handler below.
                val googleIdTokenCredential = com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.createFrom(credential.data)
                val idToken = googleIdTokenCredential.idToken
                // A blank token counts as an Error, so Success always carries a non-blank token.
                if (!idToken.isBlank()) {
                    GoogleAuthResult.Success(idToken)
                } else {
                    GoogleAuthResult.Error("تعذر الحصول على رمز التوثيق (ID Token) من Google.")
                }
            } else {
                GoogleAuthResult.Error("نوع التوثيق المستلم من Google غير مدعوم.")
            }
        } catch (e: GetCredentialCancellationException) {
            android.util.Log.d("GOOGLE_AUTH", "User cancelled Google Account picker")
            GoogleAuthResult.Cancelled
        } catch (e: GetCredentialException) {
            android.util.Log.e("GOOGLE_AUTH", "Google Credential Exception: ${e.message}", e)
            // A null message becomes empty, so neither marker matches and the generic Error
            // carries an empty detail.
            val msg = e.message ?: ""
            if (msg.contains("28444") || msg.contains("Developer console is not set up correctly")) {
                GoogleAuthResult.Error("لم يتم ضبط وحدة تحكم Google Console بشكل صحيح (خطأ 28444). يرجى التأكد من تطابق بصمة SHA-1 مع Web Client ID.")
            } else {
                GoogleAuthResult.Error("فشل تسجيل الدخول بواسطة Google: $msg")
            }
        } catch (e: Exception) {
            android.util.Log.e("GOOGLE_AUTH", "Google Sign In Failed: ${e.message}", e)
            GoogleAuthResult.Error("حدث خطأ أثناء تسجيل الدخول بواسطة Google: ${e.localizedMessage}")
        }
    }
}
