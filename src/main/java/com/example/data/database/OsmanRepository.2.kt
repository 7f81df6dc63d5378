package com.example.data.database

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.example.data.auth.AuthManager
import com.example.data.auth.AuthResult
import com.example.data.auth.SupabaseConfig
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class OsmanRepository(private val context: Context) {
    private val authManager = AuthManager()
    private val okHttpClient = OkHttpClient()

    /**
     * The stored session lives under this name, so renaming it loses existing sessions.
     */
    private val KEY_USER_ID = androidx.datastore.preferences.core.stringPreferencesKey("active_user_id")

    // StateFlows
    private val _usersFlow = MutableStateFlow<List<UserEntity>>(emptyList())
    private val _systemErrorsFlow = MutableStateFlow<List<SystemErrorEntity>>(emptyList())

    // Masks credentials and bearer tokens before text is logged
    private fun redactSensitive(input: String): String {
        // Blank input, including whitespace-only input, comes back as an empty string.
        if (input.isBlank()) return ""
        var clean = input
        // Masks the value of key=value pairs up to the next & or whitespace, e.g. "token=abc&x=1"
        // becomes "token=[REDACTED]&x=1".
        clean = clean.replace(Regex("(?i)(password|passwd|pwd|token|bearer|secret|apikey|key)=\\s*[^&\\s]+"), "$1=[REDACTED]")
        // Masks JWT-shaped bearer values (starting "eyJ") that have no "=" and so pass the
        // previous rule.
        clean = clean.replace(Regex("(?i)bearer\\s+eyJ[A-Za-z0-9-_=]+\\.[A-Za-z0-9-_=]+\\.?[A-Za-z0-9-_.+/=]*"), "Bearer [REDACTED]")
        return clean
    }

    suspend fun fetchSystemErrorsFromSupabase(): List<SystemErrorEntity> = withContext(Dispatchers.IO) {
        val errorsList = mutableListOf<SystemErrorEntity>()
        try {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key
            // The rows come newest first by server created_at, capped at 100. The configured key
            // is sent both as apikey and as the bearer token.
            val req = Request.Builder()
                .url("$url/rest/v1/system_errors?select=*&order=created_at.desc&limit=100")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .get()
                .build()

            val res = okHttpClient.newCall(req).execute()
            val responseBody = res.body?.string()
            // The body is read into a string before the response is closed; isSuccessful stays
            // readable after close.
            res.close()

            if (res.isSuccessful && !responseBody.isNullOrBlank()) {
                val jsonArray = JSONArray(responseBody)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    errorsList.add(
                        SystemErrorEntity(
                            id = obj.optLong("id", i + 1L),
                            timestamp = obj.optString("timestamp", ""),
                            severity = obj.optString("severity", "WARNING"),
                            source = obj.optString("source", "APP"),
                            service = obj.optString("service", "AndroidApp"),
                            errorType = obj.optString("error_type", "Exception"),
                            errorMessage = obj.optString("error_message", ""),
                            stackTrace = obj.optString("stack_trace", ""),
                            fileName = obj.optString("file_name", ""),
                            functionName = obj.optString("function_name", ""),
                            lineNumber = obj.optInt("line_number", 0),
                            screen = obj.optString("screen", ""),
                            action = obj.optString("action", ""),
                            userId = obj.optString("user_id", ""),
                            deviceInfo = obj.optString("device_info", ""),
                            androidVersion = obj.optString("android_version", ""),
                            appVersion = obj.optString("app_version", "1.0.0"),
                            requestMethod = obj.optString("request_method", ""),
                            requestUrl = obj.optString("request_url", ""),
                            httpStatus = obj.optInt("http_status", 0),
                            supabaseError = obj.optString("supabase_error", ""),
                            firebaseError = obj.optString("firebase_error", ""),
                            createdAt = System.currentTimeMillis()
                        )
                    )
                }
                // The flow is replaced only on a successful, non-blank reply. On failure it keeps
                // its previous list.
                _systemErrorsFlow.value = errorsList
            }
        } catch (e: Exception) {
            android.util.Log.e("OSMAN_ERROR_CENTER", "Error fetching system errors: ${e.message}")
        }
        // Returns an empty list on any failure. If parsing throws midway, the rows built so far
        // are returned but not published to the flow.
        return@withContext errorsList
    }

    fun getSystemErrors(): Flow<List<SystemErrorEntity>> = _systemErrorsFlow.asStateFlow()

    suspend fun uploadImageToSupabaseStorage(imageUriOrPath: String, bucket: String = "shop-images"): String {
        return withContext(Dispatchers.IO) {
            uploadImageTask(imageUriOrPath, this@OsmanRepository, bucket)
        }
    }

    suspend fun checkAndSeedDatabase() {
        syncFromSupabase()
    }

    suspend fun seedDefaultComponentsIfEmpty() {
    }

    suspend fun checkBackendHealth(): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key
            val req = Request.Builder()
                .url("$url/rest/v1/categories?select=id&limit=1")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .get()
                .build()
            val res = okHttpClient.newCall(req).execute()
            // The status is read before closing. Any exception, such as no network, counts as
            // unhealthy.
            val health = res.isSuccessful
            res.close()
            return@withContext health
        } catch (e: Exception) {
            return@withContext false
        }
    }

    suspend fun syncFromSupabase(): Any {
        return refreshAllFromSupabase()
    }

    suspend fun refreshAllFromSupabase(): Any = withContext(Dispatchers.IO) {
        try {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key

            // Waits for all work started inside syncAllTables. A failing child cancels the rest,
            // and the error is logged below rather than rethrown.
            coroutineScope {
                syncAllTables(url, key, this@OsmanRepository)
            }
        } catch (e: Exception) {
            Log.e("OSMAN_SYNC", "Global sync exception: ${e.message}")
        }
    }

    suspend fun setActiveUserSession(userId: String) {
        context.dataStore.edit { prefs -> prefs[KEY_USER_ID] = userId }
    }

    suspend fun logout() {
        // A sign-out failure is ignored so the stored user id is still cleared.
        try { FirebaseAuth.getInstance().signOut() } catch (_: Throwable) {}
        context.dataStore.edit { prefs -> prefs.remove(KEY_USER_ID) }
    }

    suspend fun loginWithEmail(email: String, pass: String): AuthResult<UserEntity> {
        val res = authManager.loginWithEmail(email, pass)
        if (res is AuthResult.Success) {
            val current = _usersFlow.value.toMutableList()
            // Drops any earlier entry for this id so the logged-in user appears once, at the
            // front.
            current.removeAll { it.id == res.data.id }
            current.add(0, res.data)
            _usersFlow.value = current
            setActiveUserSession(res.data.id)
            // Sync errors are swallowed, so login still reports success.
            refreshAllFromSupabase()
        }
        return res
    }
}
