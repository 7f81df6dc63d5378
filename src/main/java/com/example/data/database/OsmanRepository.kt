package com.example.data.database

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.auth.SupabaseConfig
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Semaphore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// Repository: local state flows with Supabase cloud sync
class OsmanRepository(private val context: Context) {

    // Network client with custom dispatcher limits and connection pooling
    private val okHttpClient = OkHttpClient.Builder()
        .dispatcher(
            okhttp3.Dispatcher().apply {
                // Up to 64 calls run at once, 32 to one host, which matches the pool's 32 idle
                // connections kept for 5 minutes.
                maxRequests = 64
                maxRequestsPerHost = 32
            }
        )
        .connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val uploadSemaphore = Semaphore(4)

    val authManager = com.example.data.auth.AuthManager(context)

    private val KEY_USER_ID = stringPreferencesKey("user_id")
    private val KEY_LANGUAGE = stringPreferencesKey("app_language")
    private val KEY_THEME = stringPreferencesKey("app_theme")

    val activeUserId: Flow<String?> = context.dataStore.data.map { it[KEY_USER_ID] }
    /**
     * Falls back to "AR" when no language has been stored.
     */
    val appLanguage: Flow<String> = context.dataStore.data.map { it[KEY_LANGUAGE] ?: "AR" }
    /**
     * Falls back to "LIGHT" when no theme has been stored.
     */
    val appTheme: Flow<String> = context.dataStore.data.map { it[KEY_THEME] ?: "LIGHT" }

    private val localPrefs = context.getSharedPreferences("osmantk_local_cache", Context.MODE_PRIVATE)

    private val _categoriesFlow = MutableStateFlow<List<CategoryEntity>>(emptyList())
    private val _pagesFlow = MutableStateFlow<List<PageEntity>>(emptyList())
    private val _productsFlow = MutableStateFlow<List<ProductEntity>>(emptyList())
    private val _productImagesFlow = MutableStateFlow<List<ProductImageEntity>>(emptyList())
    private val _productAttributesFlow = MutableStateFlow<List<ProductAttributeEntity>>(emptyList())
    private val _productReactionsFlow = MutableStateFlow<List<ProductReactionEntity>>(emptyList())
    private val _favoritesFlow = MutableStateFlow<List<FavoriteEntity>>(emptyList())
    private val _reportsFlow = MutableStateFlow<List<ReportEntity>>(emptyList())
    private val _notificationsFlow = MutableStateFlow<List<NotificationEntity>>(emptyList())
    private val _jobPostingsFlow = MutableStateFlow<List<JobPostingEntity>>(emptyList())
    /**
     * Property initializers run in declaration order, so localPrefs must stay declared above this
     * line or the cache read fails and the defaults are used instead.
     */
    private val _supportChannelsFlow = MutableStateFlow<List<SupportChannelEntity>>(loadInitialSupportChannels())
    private val _chatMessagesFlow = MutableStateFlow<List<ChatMessageEntity>>(emptyList())
    private val _systemErrorsFlow = MutableStateFlow<List<SystemErrorEntity>>(emptyList())

    // User, audit log, admin access log and app component state flows
    private val _usersFlow = MutableStateFlow<List<UserEntity>>(emptyList())
    private val _auditLogsFlow = MutableStateFlow<List<AuditLogEntity>>(emptyList())
    private val _adminAccessLogsFlow = MutableStateFlow<List<AdminAccessLogEntity>>(emptyList())
    private val _appComponentsFlow = MutableStateFlow<List<AppComponentEntity>>(emptyList())

    val activeUser: Flow<UserEntity?> = combine(activeUserId, _usersFlow) { id, users ->
        if (id == null) return@combine null
        // When the stored id has no matching user, a profile is built only if the signed-in auth
        // user has that same uid; otherwise the result is null even though an id is stored.
        users.find { it.id == id } ?: run {
            // Check Firebase / AuthManager to synthesize dynamic profile
            val fUser = authManager.getCurrentFirebaseUser()
            if (fUser != null && fUser.uid == id) {
                val emailStr = fUser.email ?: ""
                val isAdmin = emailStr.equals("admin@mail.example", ignoreCase = true) ||
                        emailStr.equals("support@company.example", ignoreCase = true)
                UserEntity(
                    id = fUser.uid,
                    email = emailStr,
                    username = emailStr.substringBefore("@").ifBlank { "user_${fUser.uid.take(6)}" },
                    displayName = fUser.displayName ?: emailStr.substringBefore("@"),
                    photoUrl = fUser.photoUrl?.toString() ?: "",
                    isVerified = fUser.isEmailVerified || isAdmin // Automatically verify admins or verified accounts!
                )
            } else {
                null
            }
        }
    }

    private val allChatMessages: StateFlow<List<ChatMessageEntity>> = _chatMessagesFlow

    private val _appUpdateFlow = MutableStateFlow<AppUpdateEntity>(loadInitialAppUpdate())
    val appUpdateFlow: StateFlow<AppUpdateEntity> = _appUpdateFlow.asStateFlow()

    private fun loadInitialSupportChannels(): List<SupportChannelEntity> {
        try {
            val saved = localPrefs.getString("cached_support_channels", null)
            if (!saved.isNullOrBlank()) {
                val arr = org.json.JSONArray(saved)
                val list = mutableListOf<SupportChannelEntity>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        SupportChannelEntity(
                            id = obj.optLong("id", i + 1L),
                            nameAr = obj.optString("name_ar", ""),
                            nameEn = obj.optString("name_en", ""),
                            nameTr = obj.optString("name_tr", ""),
                            platform = obj.optString("platform", "CUSTOM"),
                            contactValue = obj.optString("contact_value", ""),
                            iconEmoji = obj.optString("icon_emoji", "🌐"),
                            isVisible = obj.optBoolean("is_visible", true),
                            isDeleted = obj.optBoolean("is_deleted", false),
                            sortOrder = obj.optInt("sort_order", i)
                        )
                    )
                }
                // A cache that parses to an empty array is treated like a missing cache and falls
                // through to the built-in contacts.
                if (list.isNotEmpty()) return list
            }
        } catch (e: Exception) {
        }

        // This runs when the cache is absent, blank, unparsable or empty; ids and sort order both
        // start at 1, so the third contact gets id 3 and sortOrder 3.
        return AdminSupportConfig.supportContacts.mapIndexed { index, config ->
            val emoji = when (config.platform) {
                AdminSupportConfig.PlatformType.TELEGRAM -> "✈️"
                AdminSupportConfig.PlatformType.INSTAGRAM -> "📸"
                AdminSupportConfig.PlatformType.WHATSAPP -> "💬"
                AdminSupportConfig.PlatformType.EMAIL -> "✉️"
                AdminSupportConfig.PlatformType.PHONE -> "📞"
            }
            SupportChannelEntity(
                id = (index + 1).toLong(),
                nameAr = config.nameAr,
                nameEn = config.nameEn,
                nameTr = config.nameTr,
                platform = config.platform.name,
                contactValue = config.contactValue,
                iconEmoji = emoji,
                isVisible = true,
                isDeleted = false,
                sortOrder = index + 1
            )
        }
    }

    /**
     * The key names written here must match those read in loadInitialSupportChannels. The whole
     * list replaces the previous cache, and serialization errors are dropped silently.
     */
    private fun saveCachedSupportChannels(list: List<SupportChannelEntity>) {
        try {
            val arr = org.json.JSONArray()
            list.forEach { ch ->
                val obj = org.json.JSONObject()
                obj.put("id", ch.id)
                obj.put("name_ar", ch.nameAr)
                obj.put("name_en", ch.nameEn)
                obj.put("name_tr", ch.nameTr)
                obj.put("platform", ch.platform)
                obj.put("contact_value", ch.contactValue)
                obj.put("icon_emoji", ch.iconEmoji)
                obj.put("is_visible", ch.isVisible)
                obj.put("is_deleted", ch.isDeleted)
                obj.put("sort_order", ch.sortOrder)
                arr.put(obj)
            }
            // apply() writes to disk asynchronously and reports no failure.
            localPrefs.edit().putString("cached_support_channels", arr.toString()).apply()
        } catch (e: Exception) {
        }
    }

    fun getAllUsersDirect(): List<UserEntity> = _usersFlow.value

    // ==========================================
    // PUBLIC HELPER TO LOG SYSTEM ERRORS (With Masking & Cloud Sync)
    // ==========================================
    fun logSystemError(
        severity: String = "WARNING",
        source: String = "APP",
        service: String = "AndroidApp",
        errorType: String = "Exception",
        errorMessage: String,
        stackTrace: String = "",
        fileName: String = "",
        functionName: String = "",
        lineNumber: Int = 0,
        screen: String = "",
        action: String = "",
        userId: String = "",
        httpStatus: Int = 0,
        requestUrl: String = "",
        supabaseError: String = "",
        firebaseError: String = ""
    ) {
        // Every step is inside this try, so a failure while logging is written to logcat and never
        // reaches the caller.
        try {
            val cleanUrl = SupabaseConfig.url
            val cleanKey = SupabaseConfig.key

            // 1. Mask sensitive values before logging
            val maskedMessage = redactSensitive(errorMessage)
            val maskedStackTrace = redactSensitive(stackTrace)
            val maskedRequestUrl = redactSensitive(requestUrl)
            val maskedSupabaseErr = redactSensitive(supabaseError)
            val maskedFirebaseErr = redactSensitive(firebaseError)

            // Only the message is masked here; screen and function name go out as passed.
            Log.e("OSMAN_ERROR_CENTER", "[$severity][$source] $maskedMessage (Screen: $screen, Func: $functionName)")

            // 2. Add to local StateFlow
            val newId = System.currentTimeMillis()
            val newErr = SystemErrorEntity(
                id = newId,
                created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
                severity = severity,
                source = source,
                service = service,
                error_type = errorType,
                error_message = maskedMessage,
                stack_trace = maskedStackTrace,
                file_name = fileName,
                function_name = functionName,
                line_number = lineNumber,
                screen = screen,
                action = action,
                user_id = userId,
                device_info = Build.MANUFACTURER + " " + Build.MODEL,
                android_version = Build.VERSION.RELEASE,
                app_version = "1.0.0",
                request_url = maskedRequestUrl,
                http_status = httpStatus,
                supabase_error = maskedSupabaseErr,
                firebase_error = maskedFirebaseErr,
                timestamp = newId
            )
            val currentErrors = _systemErrorsFlow.value.toMutableList()
            // The newest error goes first, and a fresh list is assigned so that StateFlow
            // collectors see a changed value.
            currentErrors.add(0, newErr)
            _systemErrorsFlow.value = currentErrors

            // 3. CLOUD SYNC: send masked error to the Supabase system_errors table
            val jsonObj = org.json.JSONObject().apply {
                put("severity", severity)
                put("source", source)
                put("service", service)
                put("error_type", errorType)
                put("error_message", maskedMessage)
                put("stack_trace", maskedStackTrace)
                put("file_name", fileName)
                put("function_name", functionName)
                put("line_number", lineNumber)
                put("screen", screen)
                put("action", action)
                put("user_id", userId)
                put("device_info", Build.MANUFACTURER + " " + Build.MODEL)
                put("android_version", Build.VERSION.RELEASE)
                put("app_version", "1.0.0")
                put("request_url", maskedRequestUrl)
                // Optional columns are left out when the status is zero or the raw error text is
                // blank, but the masked text is what gets sent.
                if (httpStatus > 0) put("http_status", httpStatus)
                if (supabaseError.isNotBlank()) put("supabase_error", maskedSupabaseErr)
                if (firebaseError.isNotBlank()) put("firebase_error", maskedFirebaseErr)
            }

            val requestBody = jsonObj.toString()
                .toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$cleanUrl/rest/v1/system_errors")
                .addHeader("apikey", cleanKey)
                .addHeader("Authorization", "Bearer $cleanKey")
                .post(requestBody)
                .build()

            // enqueue returns at once and the call runs on the client's dispatcher, so the caller
            // is never blocked by the upload.
            okHttpClient.newCall(request).enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Closing the response releases its connection back to the pool; the body
                        // is not read.
                        response.close()
                    }
                }
            )
        } catch (e: Exception) {
            Log.e("OSMAN_ERROR_CENTER", "Exception while logging error: ${e.message}")
        }
    }
}
