package com.example.data.database

import com.example.data.auth.AuthManager
import com.example.data.auth.AuthResult
import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file shows part of the OsmanRepository class. It holds the account, sign-in,
// profile and email operations that talk to the auth manager and to Supabase.
// Members used here but declared in other parts of the class:
//   fun getActiveUserId(): Flow<String>
//   fun logSystemError(severity: String, source: String, detail: String? = null, stackTrace: String? = null, message: String? = null, payload: String? = null, response: String? = null, endpoint: String? = null, statusCode: Int = 0, tag: String? = null, operation: String? = null, userId: String? = null, httpCode: Int = 0, extra1: String? = null, extra2: String? = null, extra3: String? = null)
//   suspend fun uploadImageToSupabaseStorage(imageUriOrPath: String, bucket: String): String
//   suspend fun refreshAllFromSupabase(): Any?
//   suspend fun setActiveUserSession(userId: String)
//   suspend fun setLanguage(lang: String)
class OsmanRepository(
    private val okHttpClient: OkHttpClient,
    private val authManager: AuthManager,
    private val activeUserId: Flow<String?>
) {

    private val _usersFlow = MutableStateFlow<List<UserEntity>>(emptyList())

    // Auth operations
    suspend fun registerWithEmail(email: String, pass: String, username: String, gender: String = "PREFER_NOT_TO_SAY") = authManager.registerWithEmail(email, pass, username, gender)

    suspend fun signInWithGoogleToken(idToken: String): AuthResult<UserEntity> {
        val result = authManager.signInWithGoogleToken(idToken)
        if (result is AuthResult.Success) {
            // Update cache
            val currentUsers = _usersFlow.value.toMutableList()
            currentUsers.removeAll { it.id == result.data.id }
            currentUsers.add(0, result.data)
            _usersFlow.value = currentUsers
            setActiveUserSession(result.data.id)
            refreshAllFromSupabase()
        }
        return result
    }

    suspend fun checkEmailVerifiedStatus(userId: String) = authManager.checkEmailVerifiedStatus(userId)
    suspend fun resendVerificationEmail() = authManager.resendVerificationEmail()
    suspend fun sendPasswordResetLink(email: String) = authManager.sendPasswordResetLink(email)

    suspend fun login(email: String, name: String) {
        val id = "user_${System.currentTimeMillis()}"
        val user = UserEntity(id, email, email.substringBefore("@"), name)
        
        setActiveUserSession(user.id)
        authManager.syncUserToSupabase(user)
    }

    suspend fun register(name: String, email: String) {
        login(email, name)
    }

    suspend fun updateProfile(name: String, avatar: String, language: String, bio: String) {
        withContext(Dispatchers.IO) {
            val userId = activeUserId.first() ?: return@withContext
            val uploadedAvatarUrl = uploadImageToSupabaseStorage(avatar, "avatars")

            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key
            
            val json = JSONObject().apply {
                put("name", name)
                put("avatar", uploadedAvatarUrl)
                put("language", language)
                put("bio", bio)
            }

            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/users?id=eq.$userId")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = okHttpClient.newCall(request).execute()
            val isSuccessful = response.isSuccessful
            val code = response.code
            response.close()

            if (!isSuccessful) {
                logSystemError(
                    severity = "CRITICAL",
                    source = "SUPABASE",
                    operation = "UPDATE_PROFILE",
                    userId = userId,
                    httpCode = code,
                    message = "Failed to update profile: HTTP $code"
                )
                throw IllegalStateException("فشل تحديث البيانات في السحابة (رمز: $code)")
            }

            // SHARED PREFERENCE: Language
            setLanguage(language)

            // Refresh
            refreshAllFromSupabase()
        }
    }

    suspend fun updateEmail(newEmail: String): Boolean = withContext(Dispatchers.IO) {
        val userId = activeUserId.first() ?: return@withContext false
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        
        val json = JSONObject().apply {
            put("email", newEmail)
        }

        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/users?id=eq.$userId")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .patch(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = okHttpClient.newCall(request).execute()
        val success = response.isSuccessful
        response.close()
        if (success) refreshAllFromSupabase()
        success
    }

}
