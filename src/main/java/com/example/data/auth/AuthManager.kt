package com.example.data.auth

import android.content.Context
import android.util.Base64
import android.util.Log
import com.example.data.database.NotificationEntity
import com.example.data.database.UserEntity
import com.example.data.database.UserSettingsEntity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID

class AuthManager(private val context: Context) {

    // Null when Firebase cannot be reached; callers then take their Supabase fallback, which signs no one in
    val firebaseAuth: FirebaseAuth? = try { FirebaseAuth.getInstance() } catch (_: Throwable) { null }

    internal val okHttpClient = OkHttpClient()

    fun getCurrentFirebaseUser(): FirebaseUser? = firebaseAuth?.currentUser

    /**
     * A locked key is refused before any sign-in attempt. Every Error counts as a failed attempt,
     * and the one that starts a lockout carries its seconds; a Success clears the count.
     */
    suspend fun loginWithEmail(email: String, pass: String): AuthResult<UserEntity> {
        val remaining = LoginRateLimiter.getRemainingLockoutSeconds(email)
        if (remaining > 0) {
            return AuthResult.Error("تم إيقاف تسجيل الدخول مؤقتاً بسبب تكرار المحاولات الخاطئة. يرجى المحاولة بعد $remaining ثانية.", lockoutSeconds = remaining)
        }
        val result = loginWithEmailResult(email, pass)
        if (result is AuthResult.Error) {
            val lockoutSeconds = LoginRateLimiter.recordFailedAttempt(email)
            if (lockoutSeconds > 0) return result.copy(lockoutSeconds = lockoutSeconds)
        } else if (result is AuthResult.Success) {
            LoginRateLimiter.recordSuccess(email)
        }
        return result
    }

    // A username or e-mail already in the users table is refused before the account is created
    suspend fun registerWithEmail(email: String, pass: String, username: String, gender: String): AuthResult<UserEntity> {
        val (usernameTaken, emailTaken) = isUsernameOrEmailTakenInSupabase(username.trim(), email.trim())
        if (usernameTaken) {
            return AuthResult.Error(AuthValidator.validateUsername(username, isAlreadyTaken = true).errorMessage ?: "")
        }
        if (emailTaken) {
            return AuthResult.Error("البريد الإلكتروني هذا مستخدم بالفعل في نظام التطبيق.")
        }
        return RegisterWithEmailAction(email, pass, username, this, gender).run()
    }

    suspend fun sendPasswordResetLink(email: String): String = SendPasswordResetLinkAction(email, this).run()

    /**
     * Reloads the signed-in Firebase user and reports whether its e-mail is verified. Without one,
     * the users row of userId answers.
     */
    suspend fun checkEmailVerifiedStatus(userId: String): Boolean {
        val fbUser = getCurrentFirebaseUser() ?: return fetchUserProfileFromSupabase(userId, "")?.isVerified ?: false
        try {
            fbUser.reload().await()
        } catch (e: Exception) {
            Log.w("KITE_AUTH", "Reload before verification check failed: ${e.message}")
        }
        return fbUser.isEmailVerified
    }

    suspend fun resendVerificationEmail(): Boolean {
        val fbUser = getCurrentFirebaseUser() ?: return false
        return try {
            fbUser.sendEmailVerification().await()
            true
        } catch (e: Exception) {
            Log.e("KITE_AUTH", "Resend verification email failed: ${e.message}", e)
            false
        }
    }

    // Deletes the signed-in Firebase account, then the users row; true only if both succeed
    suspend fun deleteUserAccount(userId: String): Boolean {
        try {
            getCurrentFirebaseUser()?.delete()?.await()
        } catch (e: Exception) {
            Log.e("KITE_AUTH", "Firebase account delete failed: ${e.message}", e)
            return false
        }
        return deleteUserRowFromSupabase(userId)
    }

    /**
     * Upserts the users row (merged on id), then the settings row (merged on user_id) and inserts
     * the notification when given. Runs on the IO dispatcher and throws when the users row is refused,
     * so callers decide whether a failed sync matters. The password is never sent: Firebase holds it.
     */
    suspend fun syncUserToSupabase(
        user: UserEntity,
        settings: UserSettingsEntity? = null,
        notification: NotificationEntity? = null,
        password: String? = null
    ) = withContext(Dispatchers.IO) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val userJson = JSONObject().apply {
            put("id", user.id)
            put("email", user.email)
            put("username", user.username)
            put("name", user.name)
            put("gender", user.gender)
            put("avatar", user.avatar)
            put("language", user.language)
            put("bio", user.bio)
            put("is_verified", user.isVerified)
            put("status", user.status)
            put("is_deleted", user.isDeleted)
            put("created_at", user.createdAt)
            put("last_active_at", user.lastActiveAt)
        }
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/users?on_conflict=id")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .addHeader("Prefer", "resolution=merge-duplicates,return=minimal")
            .post(userJson.toString().toRequestBody("application/json".toMediaType()))
            .build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("فشل مزامنة بيانات المستخدم مع السحابة (رمز: ${response.code})")
            }
        }

        if (settings != null) {
            try {
                val settingsJson = JSONObject().apply {
                    put("user_id", settings.userId)
                    put("dark_mode", settings.darkMode)
                    put("language", settings.language)
                    put("notifications_enabled", settings.notificationsEnabled)
                    put("updated_at", settings.updatedAt)
                }
                val settingsRequest = Request.Builder()
                    .url("$supabaseUrl/rest/v1/user_settings?on_conflict=user_id")
                    .addHeader("apikey", supabaseKey)
                    .addHeader("Authorization", "Bearer $supabaseKey")
                    .addHeader("Prefer", "resolution=merge-duplicates,return=minimal")
                    .post(settingsJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(settingsRequest).execute().close()
            } catch (e: Exception) {
                Log.w("NOVA_SUPABASE", "User settings sync failed: ${e.message}")
            }
        }

        if (notification != null) {
            try {
                val notificationJson = JSONObject().apply {
                    put("user_id", notification.userId)
                    put("title", notification.title)
                    put("message", notification.message)
                    put("is_read", notification.isRead)
                }
                val notificationRequest = Request.Builder()
                    .url("$supabaseUrl/rest/v1/notifications")
                    .addHeader("apikey", supabaseKey)
                    .addHeader("Authorization", "Bearer $supabaseKey")
                    .addHeader("Prefer", "return=minimal")
                    .post(notificationJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(notificationRequest).execute().close()
            } catch (e: Exception) {
                Log.w("NOVA_SUPABASE", "Welcome notification insert failed: ${e.message}")
            }
        }
    }

    // Sign-in with Google via OAuth ID Token
    suspend fun signInWithGoogleToken(idToken: String): AuthResult<UserEntity> {
        return try {
            if (idToken.isBlank()) return AuthResult.Error("رمز الدخول الخاص بـ Google غير صالح.")

            var googleEmail = ""
            var googleName = ""
            var photoUrl = ""
            var idUserGuess = ""
            var verifiedByFirebase = false

            // Sign in through Firebase when it is available
            val fbAuth = firebaseAuth
            if (fbAuth != null) {
                try {
                    val credential = GoogleAuthProvider.getCredential(idToken, null)
                    val authResult = fbAuth.signInWithCredential(credential).await()
                    val fbUser = authResult.user
                    if (fbUser != null) {
                        verifiedByFirebase = true
                        googleEmail = fbUser.email ?: ""
                        googleName = fbUser.displayName ?: googleEmail.substringBefore("@")
                        photoUrl = fbUser.photoUrl?.toString() ?: ""
                        idUserGuess = fbUser.uid
                    }
                } catch (fe: Exception) {
                    Log.w("KITE_AUTH", "Firebase Google signInWithCredential error: ${fe.message}", fe)
                }
            }

            // Only a token Firebase verified is read locally, for an account that has no e-mail: the
            // payload's signature is not checked here, so a missing Firebase or a failed sign-in ends below
            if (googleEmail.isBlank() && verifiedByFirebase) {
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
                id = matchedUser.id,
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
