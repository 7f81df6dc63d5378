package com.example.data.auth

import android.util.Base64
import android.util.Log
import com.example.data.database.UserEntity
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.UUID

class AuthManager() {

    // Sign-in with Google via OAuth ID Token
    suspend fun signInWithGoogleToken(idToken: String): AuthResult<UserEntity> {
        return try {
            if (idToken.isBlank()) return AuthResult.Error("رمز الدخول الخاص بـ Google غير صالح.")

            var googleEmail = ""
            var googleName = ""
            var photoUrl = ""
            var idUserGuess = ""

            // Sign in through Firebase when it is available
            val fbAuth = getFirebaseAuth()
            if (fbAuth != null) {
                try {
                    val credential = GoogleAuthProvider.getCredential(idToken, null)
                    val authResult = fbAuth.signInWithCredential(credential).await()
                    val fbUser = authResult.user
                    if (fbUser != null) {
                        googleEmail = fbUser.email ?: ""
                        googleName = fbUser.displayName ?: googleEmail.substringBefore("@")
                        photoUrl = fbUser.photoUrl?.toString() ?: ""
                        idUserGuess = fbUser.uid
                    }
                } catch (fe: Exception) {
                    Log.w("KITE_AUTH", "Firebase Google signInWithCredential error: ${fe.message}", fe)
                }
            }

            // If Firebase is missing or credentials failed, we decode the JWT token payload locally
            if (googleEmail.isBlank()) {
                try {
                    val parts = idToken.split(".")
                    if (parts.size >= 2) {
                        val payload = parts[1]
                        val decodedBytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                        val decodedString = String(decodedBytes, Charsets.UTF_8)
                        val jsonObj = JSONObject(decodedString)
                        googleEmail = jsonObj.optString("email")
                        googleName = jsonObj.optString("name", googleEmail.substringBefore("@"))
                        photoUrl = jsonObj.optString("picture")
                        val sub = jsonObj.optString("sub")
                        idUserGuess = if (sub.isNotEmpty()) "google_$sub" else "google_${UUID.randomUUID().toString().take(12)}"
                    }
                } catch (jwtEx: Exception) {
                    Log.e("KITE_AUTH", "JWT parse error: ${jwtEx.message}")
                }
            }

            if (googleEmail.isBlank()) {
                return AuthResult.Error("تعذر التحقق من بيانات حساب Google. يرجى المحاولة لاحقاً.")
            }

            // First check if a user ALREADY exists in Supabase cloud with this email or ID
            var matchedUser = fetchUserProfileFromSupabase(idUserGuess, googleEmail)
            if (matchedUser == null) {
                matchedUser = fetchUserProfileByEmailFromSupabase(googleEmail)
            }

            if (matchedUser != null) {
                // Reject banned, suspended or deleted accounts
                if (matchedUser.isDeleted || matchedUser.status == "BANNED" || matchedUser.status == "SUSPENDED" || matchedUser.status == "DELETED" || matchedUser.status == "SOFT_DELETED") {
                    try { fbAuth?.signOut() } catch (e: Exception) {}
                    return AuthResult.AccountBanned(
                        "تم حظر هذا الحساب من قبل إدارة المنصة لمخالفة القوانين وشروط الخدمة.",
                        matchedUser.status
                    )
                }
            } else {
                // No cloud account matched, so build a new profile
                val randomUsername = googleName.replace(" ", "_").lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(18)
                val finalUsername = if (randomUsername.length >= 3) randomUsername else "user_${idUserGuess.take(8)}"
                matchedUser = UserEntity(
                    id = idUserGuess,
                    email = googleEmail,
                    username = finalUsername,
                    name = googleName,
                    avatar = photoUrl,
                    isVerified = true
                )
            }

            // Refresh the profile with the Google data and sync it to the cloud
            val profileToSync = matchedUser.copy(
                id = if (idUserGuess.isNotEmpty()) idUserGuess else matchedUser.id,
                name = if (googleName.isEmpty()) matchedUser.name else googleName,
                avatar = if (photoUrl.isEmpty()) matchedUser.avatar else photoUrl,
                isVerified = true
            )

            try {
                syncUserToSupabase(profileToSync)
            } catch (syncEx: Exception) {
                // A failed sync does not block the sign-in
            }

            AuthResult.Success(profileToSync)
        } catch (e: Exception) {
            Log.e("KITE_AUTH", "Google Sign In Error: ${e.message}", e)
            val errorMsg = e.localizedMessage ?: "حدث خطأ أثناء تسجيل الدخول بواسطة Google"
            AuthResult.Error("فشل تسجيل الدخول بواسطة Google: $errorMsg")
        }
    }

}
