/*
 * Keeps in-memory copies of the backend tables in MutableStateFlows and mirrors changes to a
 * Supabase REST API through one shared OkHttpClient. The active session, language and theme live
 * in a DataStore, and support channels and the latest app update are also cached in
 * SharedPreferences so they are available at construction. Reads are Flows built from the state
 * flows, often filtered by id or combined with reactions or the user list. Most writes follow one
 * path: switch to Dispatchers.IO, build a JSON body, send a blocking request, log failures through
 * logSystemError, then call refreshAllFromSupabase. Some mutations edit the local list before the
 * request, so observers see the change before the server answers.
 */
package com.example.data.database

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.auth.AuthManager
import com.example.data.auth.AuthResult
import com.example.data.auth.SupabaseConfig
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

// Repository: local state flows with Supabase cloud sync
class OsmanRepository(internal val context: Context) {

    // Network client with custom dispatcher limits and connection pooling
    internal val okHttpClient = OkHttpClient.Builder()
        .dispatcher(
            okhttp3.Dispatcher().apply {
                // These limits only govern calls queued with enqueue(), which in the shown code is
                // only the error upload in logSystemError; blocking execute() calls bypass the
                // dispatcher. The pool below keeps up to 32 idle connections for five minutes, and
                // each connect, read and write step gives up after 10 seconds.
                maxRequests = 64
                maxRequestsPerHost = 32
            }
        )
        .connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * A coroutine Semaphore with four permits, internal so that helpers in the same module can
     * share it and cap how many coroutines holding a permit run at the same time.
     */
    internal val uploadSemaphore = Semaphore(4)

    /**
     * Built with the same Context as the repository; the email, Google, verification, reset and
     * account-deletion paths below delegate to it.
     */
    val authManager = com.example.data.auth.AuthManager(context)

    /**
     * setActiveUserSession writes this key, logout removes it, and activeUserId reads it.
     */
    internal val KEY_USER_ID = androidx.datastore.preferences.core.stringPreferencesKey("active_user_id")
    /**
     * Written by setLanguage, including from updateProfile after a successful save.
     */
    internal val KEY_LANGUAGE = stringPreferencesKey("app_language")
    /**
     * Written by setTheme and read by appTheme below.
     */
    internal val KEY_THEME = stringPreferencesKey("app_theme")

    /**
     * Emits null when no session is stored, for example after logout. DataStore emits on every
     * preference change, so this also re-emits the same id when only the language or theme
     * changes.
     */
    val activeUserId: Flow<String?> = context.dataStore.data.map { it[KEY_USER_ID] }
    /**
     * Falls back to "ar" when no language has been stored.
     */
    val appLanguage: Flow<String> = AppLanguageFlow(context.dataStore.data, this)
    /**
     * Falls back to "LIGHT" until setTheme has stored a value.
     */
    val appTheme: Flow<String> = context.dataStore.data.map { it[KEY_THEME] ?: "LIGHT" }

    /**
     * Private, synchronous store read during construction by loadInitialSupportChannels and
     * loadInitialAppUpdate, so it must be declared above both of the properties that call them.
     */
    private val localPrefs = context.getSharedPreferences("osmantk_local_cache", Context.MODE_PRIVATE)

    /**
     * Each table list starts empty. Writers in this class either replace the whole value or, in
     * logSystemError, use update; none mutates a published list in place.
     */
    internal val _categoriesFlow = MutableStateFlow<List<CategoryEntity>>(emptyList())
    internal val _pagesFlow = MutableStateFlow<List<PageEntity>>(emptyList())
    internal val _productsFlow = MutableStateFlow<List<ProductEntity>>(emptyList())
    internal val _productImagesFlow = MutableStateFlow<List<ProductImageEntity>>(emptyList())
    internal val _productAttributesFlow = MutableStateFlow<List<ProductAttributeEntity>>(emptyList())
    internal val _productReactionsFlow = MutableStateFlow<List<ProductReactionEntity>>(emptyList())
    internal val _favoritesFlow = MutableStateFlow<List<FavoriteEntity>>(emptyList())
    internal val _reportsFlow = MutableStateFlow<List<ReportEntity>>(emptyList())
    internal val _notificationsFlow = MutableStateFlow<List<NotificationEntity>>(emptyList())
    internal val _jobPostingsFlow = MutableStateFlow<List<JobPostingEntity>>(emptyList())
    /**
     * Kotlin initialises properties in declaration order. This initialiser therefore depends on
     * localPrefs being declared above it. If it were declared below, the read would hit a null
     * reference inside the try, and the defaults from AdminSupportConfig would always be used.
     */
    internal val _supportChannelsFlow = MutableStateFlow<List<SupportChannelEntity>>(loadInitialSupportChannels())
    internal val _chatMessagesFlow = MutableStateFlow<List<ChatMessageEntity>>(emptyList())
    /**
     * Kept newest first: logSystemError inserts at index 0, and fetchSystemErrorsFromSupabase
     * replaces the list with the server's created_at-descending page.
     */
    internal val _systemErrorsFlow = MutableStateFlow<List<SystemErrorEntity>>(emptyList())

    // User, audit log, admin access log and app component state flows
    internal val _usersFlow = MutableStateFlow<List<UserEntity>>(emptyList())
    /**
     * Only exposed read-only in the shown code through getAuditLogs; logAuditAction writes to the
     * server and does not touch this list.
     */
    internal val _auditLogsFlow = MutableStateFlow<List<AuditLogEntity>>(emptyList())
    /**
     * Exposed through getAdminAccessLogs; logAdminAccess posts to the server without adding a
     * local entry.
     */
    internal val _adminAccessLogsFlow = MutableStateFlow<List<AdminAccessLogEntity>>(emptyList())
    /**
     * Edited locally by updateAppComponentVisibility and updateAppComponentStyle before each
     * PATCH.
     */
    internal val _appComponentsFlow = MutableStateFlow<List<AppComponentEntity>>(emptyList())

    /**
     * Re-evaluated whenever either the stored id or the cached user list changes. Lookup order: no
     * id gives null; a cached user with that id wins; otherwise a Firebase user with the same uid
     * is turned into a profile on the fly. That synthesized profile is not stored in _usersFlow,
     * so it is rebuilt on every emission.
     */
    val activeUser: Flow<UserEntity?> = combine(activeUserId, _usersFlow) { id, users ->
        if (id == null) return@combine null
        // The cached entry wins over Firebase, which is why loginWithEmail and
        // signInWithGoogleToken put the returned user into _usersFlow before storing the session.
        users.find { it.id == id } ?: run {
            // Check Firebase / AuthManager to synthesize dynamic profile
            val fUser = authManager.getCurrentFirebaseUser()
            // The uid check stops a Firebase account from standing in for a different stored id,
            // such as one created by login().
            if (fUser != null && fUser.uid == id) {
                val emailStr = fUser.email ?: ""
                UserEntity(
                    id = fUser.uid,
                    email = emailStr,
                    username = emailStr.substringBefore("@").ifBlank { "user_${fUser.uid.take(6)}" },
                    name = fUser.displayName ?: emailStr.substringBefore("@"),
                    avatar = fUser.photoUrl?.toString() ?: "",
                    isVerified = fUser.isEmailVerified
                )
            } else {
                // Reached when Firebase has no signed-in user or its uid differs from the stored
                // id.
                null
            }
        }
    }



    /**
     * Prefers the JSON cache written by saveCachedSupportChannels and otherwise builds defaults
     * from AdminSupportConfig. In the cache, a missing id defaults to position + 1, a missing
     * sort_order to the zero-based position, and a missing icon to a globe emoji.
     */
    private fun loadInitialSupportChannels(): List<SupportChannelEntity> {
        try {
            // Keys read here must stay in step with the keys written in saveCachedSupportChannels,
            // or cached fields silently fall back to their defaults.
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
                // A cached empty array "[]" counts as no cache and falls through to the defaults.
                // A malformed cache also reaches the defaults, because the empty catch swallows
                // the parse error.
                if (list.isNotEmpty()) return list
            }
        } catch (e: Exception) {
        }

        // Default ids and sort orders are both index + 1, so the third configured contact becomes
        // id 3 with sortOrder 3.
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
     * Serialises the channel list under the same field names that loadInitialSupportChannels
     * parses, so the next construction starts from the last local state. Errors are swallowed,
     * leaving the previous cache in place.
     */
    internal fun saveCachedSupportChannels(list: List<SupportChannelEntity>) {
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
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so this is cheap to call from the support-channel mutators.
            localPrefs.edit().putString("cached_support_channels", arr.toString()).apply()
        } catch (e: Exception) {
        }
    }

    /**
     * A one-time snapshot of the cache, not a Flow; callers do not see later changes.
     */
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
        // Not a suspend function, so it can be called from any thread, including other
        // repositories' catch blocks. It masks secrets, writes a Logcat line, prepends the entry
        // to _systemErrorsFlow and posts it with enqueue, so the caller never waits on the
        // network. Any exception in these steps ends as one Logcat line, so logging an error does
        // not itself throw.
        try {
            // Every request in this class reads the base URL and key from SupabaseConfig at call
            // time rather than caching them.
            val cleanUrl = SupabaseConfig.url
            val cleanKey = SupabaseConfig.key

            // 1. Mask sensitive values before logging
            val maskedMessage = redactSensitive(errorMessage)
            // Only these five strings are masked; fileName, functionName, screen, action and
            // userId go to Logcat, the list and the server as given.
            val maskedStackTrace = redactSensitive(stackTrace)
            val maskedRequestUrl = redactSensitive(requestUrl)
            val maskedSupabaseErr = redactSensitive(supabaseError)
            val maskedFirebaseErr = redactSensitive(firebaseError)

            // Only the masked message reaches Logcat; the stack trace is kept out of the log line.
            Log.e("OSMAN_ERROR_CENTER", "[$severity][$source] $maskedMessage (Screen: $screen, Func: $functionName)")

            // 2. Add to local StateFlow
            val newId = System.currentTimeMillis()
            // Locale.US keeps the digits ASCII, for example "2024-01-02 03:04:05", whatever the
            // device language.
            val newErr = SystemErrorEntity(
                id = newId,
                timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
                severity = severity,
                source = source,
                service = service,
                errorType = errorType,
                errorMessage = maskedMessage,
                stackTrace = maskedStackTrace,
                fileName = fileName,
                functionName = functionName,
                lineNumber = lineNumber,
                screen = screen,
                action = action,
                userId = userId,
                deviceInfo = Build.MANUFACTURER + " " + Build.MODEL,
                androidVersion = Build.VERSION.RELEASE,
                appVersion = "1.0.0",
                requestUrl = maskedRequestUrl,
                httpStatus = httpStatus,
                supabaseError = maskedSupabaseErr,
                firebaseError = maskedFirebaseErr,
                createdAt = newId
            )
            // One atomic update, so an error logged at the same time on another thread is not lost.
            _systemErrorsFlow.update { errors ->
                val currentErrors = errors.toMutableList()
                // Index 0 keeps the newest error first, matching the server order used by
                // fetchSystemErrorsFromSupabase.
                currentErrors.add(0, newErr)
                currentErrors
            }

            // 3. CLOUD SYNC: send masked error to the Supabase system_errors table
            val jsonObj = org.json.JSONObject().apply {
                // Column names match what fetchSystemErrorsFromSupabase reads back. The id,
                // timestamp and created_at values are not sent.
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
                // Optional columns are left out when empty, so the server's own defaults apply
                // instead of a 0 or an empty string. The blank checks look at the raw strings, but
                // masking a blank string yields "", so both checks agree.
                if (httpStatus > 0) put("http_status", httpStatus)
                if (supabaseError.isNotBlank()) put("supabase_error", maskedSupabaseErr)
                if (firebaseError.isNotBlank()) put("firebase_error", maskedFirebaseErr)
            }

            val requestBody = jsonObj.toString()
                .toRequestBody("application/json".toMediaType())

            // Uses the project key both as apikey and as the bearer token, like every request in
            // this class.
            val request = Request.Builder()
                .url("$cleanUrl/rest/v1/system_errors")
                .addHeader("apikey", cleanKey)
                .addHeader("Authorization", "Bearer $cleanKey")
                .post(requestBody)
                .build()

            // enqueue returns at once and runs the call on OkHttp's dispatcher threads, under the
            // 64/32 limits configured above.
            okHttpClient.newCall(request).enqueue(
                object : Callback {
                    // A failed upload is dropped. Calling logSystemError from here would queue
                    // another upload for each network failure.
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Closing releases the connection back to the pool even though the
                        // response is not inspected.
                        response.close()
                    }
                }
            )
        } catch (e: Exception) {
            // Catches local failures, for example Request.Builder.url rejecting a malformed base
            // URL with IllegalArgumentException.
            Log.e("OSMAN_ERROR_CENTER", "Exception while logging error: ${e.message}")
        }
    }



    // Masks credentials and bearer tokens before text is logged
    private fun redactSensitive(input: String): String {
        // Blank input becomes "". The first pattern masks name=value pairs up to the next & or
        // whitespace, keeping the name's case. For example, "a?user=x&Password=s3&p=2" becomes
        // "a?user=x&Password=[REDACTED]&p=2". There is no word boundary, so "monkey=5" also
        // becomes "monkey=[REDACTED]".
        if (input.isBlank()) return ""
        var clean = input
        clean = clean.replace(Regex("(?i)(password|passwd|pwd|token|bearer|secret|apikey|key)=\\s*[^&\\s]+"), "$1=[REDACTED]")
        // Masks a space-separated bearer value shaped like three dot-separated segments starting
        // with "eyJ". "Bearer eyJa.b.c" becomes "Bearer [REDACTED]", while bearer values of
        // another shape pass through unchanged.
        clean = clean.replace(Regex("(?i)bearer\\s+eyJ[A-Za-z0-9-_=]+\\.[A-Za-z0-9-_=]+\\.?[A-Za-z0-9-_.+/=]*"), "Bearer [REDACTED]")
        return clean
    }

    /**
     * Loads the 100 newest rows and, on success, replaces the whole local list. Errors logged
     * locally but not yet on the server are dropped from the flow. createdAt is set to the fetch
     * time, not the server value. On an HTTP failure, an empty body or an exception, the flow
     * keeps its current list and the method returns an empty list.
     */
    suspend fun fetchSystemErrorsFromSupabase(): List<SystemErrorEntity> = withContext(Dispatchers.IO) {
        val errorsList = mutableListOf<SystemErrorEntity>()
        try {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key
            val req = Request.Builder()
                .url("$url/rest/v1/system_errors?select=*&order=created_at.desc&limit=100")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .get()
                .build()

            // execute blocks this IO thread. The body is read into a String before close(),
            // because the body can no longer be read once the response is closed.
            val res = okHttpClient.newCall(req).execute()
            val responseBody = res.body?.string()
            res.close()

            // Rows missing a column fall back to the same defaults logSystemError uses, and a
            // missing id falls back to position + 1.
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
                // Assigned only after the whole array parsed, so a JSONException midway leaves the
                // previous list untouched.
                _systemErrorsFlow.value = errorsList
            }
        } catch (e: Exception) {
            android.util.Log.e("OSMAN_ERROR_CENTER", "Error fetching system errors: ${e.message}")
        }
        // Returns whatever was parsed, which is empty when the request or parsing failed.
        return@withContext errorsList
    }

    /**
     * Read-only view of the same state flow, so callers cannot write to it.
     */
    fun getSystemErrors(): Flow<List<SystemErrorEntity>> = _systemErrorsFlow.asStateFlow()

    /**
     * Moves uploadImageTask onto Dispatchers.IO and returns its String result, which callers store
     * as the image field. Callers here pass the buckets "avatars", "logos" and "covers"; product
     * images go through ProductImageUploader.
     */
    suspend fun uploadImageToSupabaseStorage(imageUriOrPath: String, bucket: String = "shop-images"): String {
        return withContext(Dispatchers.IO) {
            uploadImageTask(imageUriOrPath, this@OsmanRepository, bucket)
        }
    }

    /**
     * Runs a full sync and nothing more.
     */
    suspend fun checkAndSeedDatabase() {
        syncFromSupabase()
    }

    /**
     * Has no body and returns at once.
     */
    suspend fun seedDefaultComponentsIfEmpty() {
    }

    /**
     * Probes the backend with a one-row id query on categories. Only a 2xx answer counts as
     * healthy; any exception, including a 10-second connect or read timeout, yields false.
     */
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
            val health = res.isSuccessful
            res.close()
            return@withContext health
        } catch (e: Exception) {
            return@withContext false
        }
    }

    /**
     * Alias kept for callers; it returns whatever refreshAllFromSupabase returns.
     */
    suspend fun syncFromSupabase(): Any {
        return refreshAllFromSupabase()
    }

    /**
     * coroutineScope suspends until every coroutine started by launchRefreshAll has finished and
     * rethrows the first child failure, which the catch turns into a Logcat line. The returned Any
     * is the value of the try expression: launchRefreshAll's result on success, or the Int
     * returned by Log.e on failure.
     */
    suspend fun refreshAllFromSupabase(): Any = withContext(Dispatchers.IO) {
        try {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key

            coroutineScope {
                launchRefreshAll(url, key, this@OsmanRepository)
            }
        } catch (e: Exception) {
            Log.e("OSMAN_SYNC", "Global sync exception: ${e.message}")
        }
    }

    /**
     * Storing the id makes activeUserId, and through it activeUser, emit the new session.
     */
    suspend fun setActiveUserSession(userId: String) {
        context.dataStore.edit { prefs -> prefs[KEY_USER_ID] = userId }
    }

    /**
     * Firebase sign-out errors, even non-Exception Throwables, are ignored so the local session is
     * cleared regardless. Removing the key makes activeUserId emit null, which makes activeUser
     * emit null. The cached _usersFlow is left as it is.
     */
    suspend fun logout() {
        try { FirebaseAuth.getInstance().signOut() } catch (_: Throwable) {}
        context.dataStore.edit { prefs -> prefs.remove(KEY_USER_ID) }
    }

    /**
     * On success the returned user replaces any cached entry with the same id and goes to index 0,
     * then the session is stored, then a full sync runs. This order lets activeUser resolve from
     * the cache as soon as the id is written. A failed result is returned unchanged without
     * touching local state.
     */
    suspend fun loginWithEmail(email: String, pass: String): AuthResult<UserEntity> {
        val res = authManager.loginWithEmail(email, pass)
        if (res is AuthResult.Success) {
            val current = _usersFlow.value.toMutableList()
            current.removeAll { it.id == res.data.id }
            current.add(0, res.data)
            _usersFlow.value = current
            setActiveUserSession(res.data.id)
            refreshAllFromSupabase()
        }
        return res
    }



    // Auth operations
    suspend fun registerWithEmail(email: String, pass: String, username: String, gender: String = "PREFER_NOT_TO_SAY") = authManager.registerWithEmail(email, pass, username, gender)

    /**
     * Same cache, session and sync sequence as loginWithEmail, for a Google ID token.
     */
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

    /**
     * These three calls pass straight through to AuthManager with no local state changes.
     */
    suspend fun checkEmailVerifiedStatus(userId: String) = authManager.checkEmailVerifiedStatus(userId)
    suspend fun resendVerificationEmail() = authManager.resendVerificationEmail()
    suspend fun sendPasswordResetLink(email: String) = authManager.sendPasswordResetLink(email)

    /**
     * Creates a fresh id from the clock, such as "user_1700000000000", so two calls for the same
     * email produce two different users. Only the session and the Supabase copy are written; the
     * user is not added to _usersFlow, and no Firebase account matches the id. activeUser
     * therefore stays null until a UserEntity with this id reaches _usersFlow.
     */
    suspend fun login(email: String, name: String) {
        val id = "user_${System.currentTimeMillis()}"
        val user = UserEntity(id, email, email.substringBefore("@"), name)
        
        setActiveUserSession(user.id)
        authManager.syncUserToSupabase(user)
    }

    /**
     * The parameters are passed to login in the opposite order, since login takes the email first.
     */
    suspend fun register(name: String, email: String) {
        login(email, name)
    }

    /**
     * Does nothing without a session. The avatar goes through the upload step on every call and
     * its result replaces the stored avatar. The users row is then patched. On an HTTP failure the
     * error is logged and an exception thrown before the language is saved. On success the
     * language is stored locally and a full sync runs.
     */
    suspend fun updateProfile(name: String, avatar: String, language: String, bio: String) {
        withContext(Dispatchers.IO) {
            val userId = activeUserId.first() ?: return@withContext
            // Runs before the PATCH, so a failing upload stops the method before the profile row
            // is touched.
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
                    action = "UPDATE_PROFILE",
                    userId = userId,
                    httpStatus = code,
                    errorMessage = "Failed to update profile: HTTP $code"
                )
                // Leaves withContext and reaches the caller, so callers of updateProfile must
                // handle IllegalStateException.
                throw IllegalStateException("فشل تحديث البيانات في السحابة (رمز: $code)")
            }

            // SHARED PREFERENCE: Language
            setLanguage(language)

            // Refresh
            refreshAllFromSupabase()
        }
    }

    /**
     * Returns false when there is no session or the Firebase change fails; in the latter case
     * Supabase is not touched. When no Firebase user is signed in, only the users row changes. The
     * PATCH is not wrapped in a try, so a network IOException reaches the caller.
     */
    suspend fun updateEmail(newEmail: String): Boolean = withContext(Dispatchers.IO) {
        val userId = activeUserId.first() ?: return@withContext false
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        // The Firebase account's e-mail changes first, so the new address signs in.
        val fbUser = try { FirebaseAuth.getInstance().currentUser } catch (_: Throwable) { null }
        if (fbUser != null) {
            try {
                fbUser.updateEmail(newEmail).await()
            } catch (e: Exception) {
                logSystemError("CRITICAL", "FIREBASE", errorMessage = "Update email failed: ${e.message}")
                return@withContext false
            }
        }
        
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
        // True only for a 2xx PATCH; the sync runs just in that case.
        success
    }

    /**
     * Changes only the Firebase password. It returns false when no Firebase user is signed in, and
     * logs and returns false when Firebase rejects the change.
     */
    suspend fun updatePassword(newPassword: String): Boolean {
        val fbUser = try { FirebaseAuth.getInstance().currentUser } catch (_: Throwable) { null }
        if (fbUser != null) {
            try {
                fbUser.updatePassword(newPassword).await()
                return true
            } catch (e: Exception) {
                logSystemError("CRITICAL", "FIREBASE", errorMessage = "Update password failed: ${e.message}")
            }
        }
        return false
    }

    /**
     * Returns false without a request when there is no session. Otherwise the session is cleared
     * whatever the deletion result, and that result is returned.
     */
    suspend fun deleteAccount(): Boolean {
        val currentUserId = activeUserId.first() ?: return false
        val success = authManager.deleteUserAccount(currentUserId)
        logout() // مسح الجلسة بالكامل
        return success
    }

    // --- إعدادات اللغة والثيم ---
    suspend fun setLanguage(lang: String) {
        // Read back through appLanguage; updateProfile calls this after a successful save.
        context.dataStore.edit { preferences -> preferences[KEY_LANGUAGE] = lang }
    }

    /**
     * appTheme reads this key and falls back to "LIGHT" when it is absent.
     */
    suspend fun setTheme(theme: String) {
        context.dataStore.edit { preferences -> preferences[KEY_THEME] = theme }
    }

    // --- الأقسام (Categories) ---
    val categories: Flow<List<CategoryEntity>>
        get() = CategoriesFlow(_categoriesFlow)

    /**
     * Includes hidden and soft-deleted categories, unlike categories and allActiveCategories.
     */
    val allCategories: Flow<List<CategoryEntity>>
        get() = _categoriesFlow.asStateFlow()

    /**
     * Wraps the same state flow; the filtering rule is inside AllActiveCategoriesFlow.
     */
    val allActiveCategories: Flow<List<CategoryEntity>>
        get() = AllActiveCategoriesFlow(_categoriesFlow)

    /**
     * The new sort order is one above the largest in the local list, and an empty list gives 1.
     * For example, orders [1, 4, 2] give 5. Because the local list may lag the server, two quick
     * inserts before a sync can pick the same order. On failure the response body is logged and an
     * exception thrown; on success the server id is returned after a sync.
     */
    suspend fun createCategory(nameAr: String, nameEn: String, nameTr: String, icon: String): Long {
        return withContext(Dispatchers.IO) {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key

            val currentList = _categoriesFlow.value
            val maxOrder = currentList.map { it.sortOrder }.maxOrNull() ?: 0
            val newSortOrder = maxOrder + 1

            val payload = JSONObject().apply {
                put("name_ar", nameAr)
                put("name_en", nameEn)
                put("name_tr", nameTr)
                put("icon", icon)
                put("is_visible", true)
                put("is_deleted", false)
                put("sort_order", newSortOrder)
            }

            // "Prefer: return=representation" asks PostgREST to answer the insert with the created
            // rows as a JSON array, which is where the new id is read from.
            val request = Request.Builder()
                .url("$url/rest/v1/categories")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .addHeader("Prefer", "return=representation")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = okHttpClient.newCall(request).execute()
            // Read before close(), because the body cannot be read from a closed response.
            val bodyString = response.body?.string() ?: ""
            val isSuccessful = response.isSuccessful
            val code = response.code
            response.close()

            // The logged message includes the server's error body, which helps when a constraint
            // rejects the insert.
            if (!isSuccessful) {
                logSystemError("CRITICAL", "SUPABASE", errorMessage = "Failed to create category: HTTP $code $bodyString", action = "CREATE_CATEGORY", httpStatus = code)
                throw IllegalStateException("فشل إضافة القسم في السحابة (رمز: $code)")
            }

            // Falls back to a timestamp when the server returns no id
            var newId = System.currentTimeMillis()
            if (bodyString.isNotBlank()) {
                // A body that is not a JSON array throws JSONException here, and it reaches the
                // caller even though the row was inserted.
                val array = JSONArray(bodyString)
                if (array.length() > 0) {
                    val obj = array.getJSONObject(0)
                    newId = obj.optLong("id", newId)
                }
            }
            // The sync runs before the id is returned, so the caller can look the new category up
            // right away.
            refreshAllFromSupabase()
            newId
        }
    }

    /**
     * This wrapper and the four below only move a helper onto Dispatchers.IO and return its result
     * as Any?.
     */
    suspend fun updateCategory(category: CategoryEntity): Any? = withContext(Dispatchers.IO) {
        updateCategoryBody(category)
    }

    suspend fun toggleCategoryVisibility(categoryId: Long, currentVisible: Boolean): Any? = withContext(Dispatchers.IO) {
        toggleCategoryVisibilityBody(categoryId, currentVisible)
    }

    suspend fun softDeleteCategory(categoryId: Long): Any? = withContext(Dispatchers.IO) {
        softDeleteCategoryBody(categoryId)
    }

    suspend fun restoreCategory(categoryId: Long): Any? = withContext(Dispatchers.IO) {
        restoreCategoryRemote(categoryId)
    }

    suspend fun deleteCategoryPermanently(categoryId: Long): Any? = withContext(Dispatchers.IO) {
        // The deleter receives the repository itself, so it can reach the client and state flows
        // that are marked internal.
        CategoryPermanentDeleter(categoryId, this@OsmanRepository).perform()
    }

    // --- الصفحات (Pages) ---
    val pages: Flow<List<PageEntity>>
        get() = PagesFlow(_pagesFlow)

    /**
     * Unfiltered view that includes soft-deleted pages.
     */
    val allPagesIncludeDeleted: Flow<List<PageEntity>>
        get() = _pagesFlow.asStateFlow()

    /**
     * These Flow builders wrap _pagesFlow in small classes; the selection rules live in those
     * classes.
     */
    fun getAllPagesByOwnerIncludeDeleted(ownerId: String): Flow<List<PageEntity>> {
        return PagesByOwnerFlow(_pagesFlow, ownerId)
    }

    fun getPagesByCategory(categoryId: Long): Flow<List<PageEntity>> {
        return PagesByCategoryFlow(_pagesFlow, categoryId)
    }

    fun getPage(pageId: Long): Flow<PageEntity?> {
        return PageByIdFlow(_pagesFlow, pageId)
    }

    /**
     * Synchronous snapshot lookup; returns null when the page is not in the loaded list, as
     * togglePageVisibility relies on.
     */
    fun getPageSync(pageId: Long): PageEntity? {
        return _pagesFlow.value.find { it.id == pageId }
    }

    fun getMyPages(ownerId: String): Flow<List<PageEntity>> {
        return MyPagesFlow(_pagesFlow, ownerId)
    }




    // --- Pages ---
    suspend fun createPage(
        ownerId: String,
        categoryId: Long,
        name: String,
        description: String,
        logo: String,
        coverImage: String,
        phone: String,
        whatsapp: String,
        facebook: String = "",
        instagram: String = "",
        tiktok: String = "",
        telegram: String = "",
        snapchat: String = "",
        website: String = "",
        address1: String = "",
        address2: String = "",
        latitude: Double,
        longitude: Double,
        workHours: String
    ): Long = withContext(Dispatchers.IO) {
        // Uploads the logo and then the cover one after the other. It inserts the page as open,
        // visible and not deleted, reads the server id from the returned rows, syncs and returns
        // the id. On a non-2xx answer it logs with the server body and throws instead.
        val supabaseUrl = SupabaseConfig.url
        val supabaseAnonKey = SupabaseConfig.key

        // Upload both images to Supabase storage first and store the values it returns.
        val uploadedLogo = uploadImageToSupabaseStorage(logo, "logos")
        val uploadedCover = uploadImageToSupabaseStorage(coverImage, "covers")

        val json = org.json.JSONObject()
        json.put("owner_id", ownerId)
        json.put("category_id", categoryId)
        json.put("name", name)
        json.put("description", description)
        json.put("logo", uploadedLogo)
        json.put("cover_image", uploadedCover)
        json.put("phone", phone)
        json.put("whatsapp", whatsapp)
        json.put("facebook", facebook)
        json.put("instagram", instagram)
        json.put("tiktok", tiktok)
        json.put("telegram", telegram)
        json.put("snapchat", snapchat)
        json.put("website", website)
        json.put("address1", address1)
        json.put("address2", address2)
        // Coordinates go as JSON numbers; the page list uses them, and calculateDistance can
        // measure from them.
        json.put("latitude", latitude)
        json.put("longitude", longitude)
        json.put("work_hours", workHours)
        json.put("status", "open")
        json.put("is_visible", true)
        json.put("is_deleted", false)

        val builder = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages")
            .addHeader("apikey", supabaseAnonKey)
            .addHeader("Authorization", "Bearer $supabaseAnonKey")
            .addHeader("Prefer", "return=representation")
        // Built in two steps so the Prefer header is set before the POST body is attached.
        val request = builder.post(json.toString().toRequestBody("application/json".toMediaType())).build()
        
        val response = okHttpClient.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        val isSuccess = response.isSuccessful
        val code = response.code
        response.close()

        if (isSuccess) {
            // Use the id returned by Supabase, falling back to the current time.
            var newId = System.currentTimeMillis()
            if (responseBody.isNotBlank()) {
                val array = org.json.JSONArray(responseBody)
                if (array.length() > 0) {
                    newId = array.getJSONObject(0).optLong("id", newId)
                }
            }
            refreshAllFromSupabase()
            return@withContext newId
        } else {
            logSystemError(
                severity = "CRITICAL",
                source = "SUPABASE",
                action = "CREATE_PAGE",
                userId = ownerId,
                errorMessage = "Failed to create page: HTTP $code $responseBody",
                httpStatus = code
            )
            // Thrown after logging, so no sync runs on failure.
            throw IllegalStateException("فشل إنشاء صفحة المحل في السحابة (رمز: $code)")
        }
    }

    /**
     * Sends every editable column, so fields the caller left unchanged are written back as they
     * are. owner_id is not sent, so this call cannot change who owns the page. The logo and cover
     * go through the upload step on every call. On failure it logs against the page owner and
     * throws; on success it syncs.
     */
    suspend fun updatePage(page: PageEntity): Any? = withContext(Dispatchers.IO) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseAnonKey = SupabaseConfig.key

        // Upload both images to Supabase storage first and store the values it returns.
        val uploadedLogo = uploadImageToSupabaseStorage(page.logo, "logos")
        val uploadedCover = uploadImageToSupabaseStorage(page.coverImage, "covers")

        val json = org.json.JSONObject()
        json.put("category_id", page.categoryId)
        json.put("name", page.name)
        json.put("description", page.description)
        json.put("logo", uploadedLogo)
        json.put("cover_image", uploadedCover)
        json.put("phone", page.phone)
        json.put("whatsapp", page.whatsapp)
        json.put("facebook", page.facebook)
        json.put("instagram", page.instagram)
        json.put("tiktok", page.tiktok)
        json.put("telegram", page.telegram)
        json.put("snapchat", page.snapchat)
        json.put("website", page.website)
        json.put("address1", page.address1)
        json.put("address2", page.address2)
        json.put("latitude", page.latitude)
        json.put("longitude", page.longitude)
        json.put("work_hours", page.workHours)
        json.put("status", page.status)
        json.put("is_visible", page.isVisible)
        json.put("is_deleted", page.isDeleted)

        val builder = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages?id=eq.${page.id}")
            .addHeader("apikey", supabaseAnonKey)
            .addHeader("Authorization", "Bearer $supabaseAnonKey")
        val request = builder.patch(json.toString().toRequestBody("application/json".toMediaType())).build()
        
        val response = okHttpClient.newCall(request).execute()
        val isSuccess = response.isSuccessful
        val code = response.code
        response.close()

        if (isSuccess) {
            refreshAllFromSupabase()
        } else {
            logSystemError(
                severity = "CRITICAL",
                source = "SUPABASE",
                action = "UPDATE_PAGE",
                userId = page.ownerId,
                errorMessage = "Failed to update page: HTTP $code",
                httpStatus = code
            )
            // No sync runs on this path, so local state keeps the values it had before the call.
            throw IllegalStateException("فشل تحديث بيانات الصفحة في السحابة (رمز: $code)")
        }
    }


    /**
     * Flips the visibility read from the local snapshot. If the cache is stale, the value sent is
     * the opposite of that stale flag, not of the server's. An unknown page returns false without
     * a request, and a non-2xx answer returns false without logging.
     */
    suspend fun togglePageVisibility(pageId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            val page = getPageSync(pageId) ?: return@withContext false
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            val json = JSONObject().apply { put("is_visible", !page.isVisible) }
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/pages?id=eq.$pageId")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = okHttpClient.newCall(req).execute()
            val success = response.isSuccessful
            response.close()
            if (success) refreshAllFromSupabase()
            success
        }
    }

    /**
     * Both wrappers return the helper's result from an IO context.
     */
    suspend fun softDeletePage(pageId: Long) = withContext(Dispatchers.IO) {
        softDeletePageBody(pageId)
    }

    suspend fun restorePage(pageId: Long) = withContext(Dispatchers.IO) {
        restorePageRemote(pageId)
    }

    /**
     * Removes the page and everything local that points at it first, so screens update at once.
     * Then it deletes dependent rows, ignoring their failures, and finally deletes the page row. A
     * 404 on the page counts as success. Another failure throws with the local rows already
     * removed, and the sync is skipped. A page with two products sends 4 × 2 + 5 + 1 = 14 DELETE
     * requests.
     */
    suspend fun deletePage(pageId: Long) = withContext(Dispatchers.IO) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key

        // Product ids are captured before the local filter below removes those products. Computing
        // them afterwards would give an empty list, and no product rows would be deleted on the
        // server.
        val prods = _productsFlow.value.filter { it.pageId == pageId }
        val prodIds = prods.map { it.id }

        // Optimistic delete
        _pagesFlow.value = _pagesFlow.value.filter { it.id != pageId }
        _productsFlow.value = _productsFlow.value.filter { it.pageId != pageId }
        _favoritesFlow.value = _favoritesFlow.value.filter { it.pageId != pageId }
        _reportsFlow.value = _reportsFlow.value.filter { it.pageId != pageId }
        _jobPostingsFlow.value = _jobPostingsFlow.value.filter { it.pageId != pageId }

        // Dependent rows are removed first; failures here are ignored
        for (pId in prodIds) {
            // Child rows go before the product row, so a foreign key from images, attributes or
            // reactions to products does not block the delete.
            try {
                val delPImg = Request.Builder().url("$supabaseUrl/rest/v1/product_images?product_id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delPImg).execute().close()
            } catch (ignored: Exception) {}

            try {
                val delPAttr = Request.Builder().url("$supabaseUrl/rest/v1/product_attributes?product_id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delPAttr).execute().close()
            } catch (ignored: Exception) {}

            try {
                val delPReact = Request.Builder().url("$supabaseUrl/rest/v1/product_reactions?product_id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delPReact).execute().close()
            } catch (ignored: Exception) {}

            try {
                val delP = Request.Builder().url("$supabaseUrl/rest/v1/products?id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delP).execute().close()
            } catch (ignored: Exception) {}
        }

        try {
            val delPageAttr = Request.Builder().url("$supabaseUrl/rest/v1/page_attributes?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delPageAttr).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delJobs = Request.Builder().url("$supabaseUrl/rest/v1/job_postings?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delJobs).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delFav = Request.Builder().url("$supabaseUrl/rest/v1/favorites?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delFav).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delRep = Request.Builder().url("$supabaseUrl/rest/v1/reports?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delRep).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delStats = Request.Builder().url("$supabaseUrl/rest/v1/page_daily_stats?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delStats).execute().close()
        } catch (ignored: Exception) {}

        // The page row goes last, after all rows that reference it by page_id.
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages?id=eq.$pageId")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .delete().build()
        val response = okHttpClient.newCall(req).execute()
        val ok = response.isSuccessful
        val code = response.code
        response.close()
        // 404 counts as success, so deleting a page that is already gone on the server still
        // reaches the sync.
        if (!ok && code != 404) {
            logSystemError(
                severity = "CRITICAL",
                source = "SUPABASE",
                errorMessage = "Delete page failed: HTTP $code",
                action = "DELETE_PAGE"
            )
            throw IllegalStateException("فشل حذف الصفحة نهائياً من السحابة (رمز: $code)")
        }

        refreshAllFromSupabase()
    }

    /**
     * Recomputed whenever products or reactions change, so like and dislike counts follow
     * reactToProduct's local update right away.
     */
    fun getAllActiveProducts(): Flow<List<ProductEntity>> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> ActiveProductsCombiner()(products, reactions) }

    /**
     * Soft-deleted products are dropped before the per-page selection; the variant below keeps
     * them for owner and admin screens.
     */
    fun getProductsByPage(pageId: Long): Flow<List<ProductEntity>> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> productsWithReactionCounts(pageId, products.filter { !it.isDeleted }, reactions) }
    fun getAllProductsByPageIncludeDeleted(pageId: Long): Flow<List<ProductEntity>> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> productsWithReactionCounts(pageId, products, reactions) }

    /**
     * Re-emits on any product or reaction change, even one unrelated to this id.
     */
    fun getProduct(productId: Long): Flow<ProductEntity?> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> ProductCombiner(productId)(products, reactions) }

    /**
     * Filters the whole image list on every emission, so it also re-emits when another product's
     * images change.
     */
    fun getProductImages(productId: Long): Flow<List<ProductImageEntity>> {
        return _productImagesFlow.map { images -> images.filter { it.productId == productId } }
    }

    /**
     * Same pattern as getProductImages, applied to attributes.
     */
    fun getProductAttributes(productId: Long): Flow<List<ProductAttributeEntity>> {
        return _productAttributesFlow.map { attributes -> attributes.filter { it.productId == productId } }
    }



    /**
     * Private dashboard cache that starts as null.
     */
    private val _dashboardMetricsFlow = MutableStateFlow<Map<String, Int>?>(null)



    /**
     * Private OTP state: not verified, with expiry 0.
     */
    private val _isOtpVerified = MutableStateFlow(false)
    private var _otpExpiryTime = 0L



    /**
     * The steps must run in this order. Images are uploaded concurrently first. The product row is
     * inserted with zero like and dislike counts. Its server id is read. The image and attribute
     * rows are then posted against that id, all inside a coroutineScope that waits for them.
     * Finally a sync runs and the id is returned. A failed insert logs, throws and leaves the
     * uploaded images without a product row.
     */
    suspend fun createProduct(
        pageId: Long,
        title: String,
        description: String,
        price: Double,
        currency: String,
        availability: String,
        images: List<String>,
        attributes: List<Pair<String, String>>
    ): Long = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        
        // Upload device-selected images concurrently
        val uploadedImages = coroutineScope {
            // with() makes the uploader the receiver of perform() inside the enclosing
            // coroutineScope, so any coroutines it starts finish before uploadedImages is
            // returned.
            with(ProductImageUploader(images, this@OsmanRepository)) { perform() }
        }

        // Create Product on Supabase REST API server
        val productJson = org.json.JSONObject().apply {
            put("page_id", pageId)
            put("title", title)
            put("description", description)
            put("price", price)
            put("currency", currency)
            put("availability", availability)
            // New products start with zero counts, and the type column is set to "product".
            put("likes_count", 0)
            put("dislikes_count", 0)
            put("type", "product")
            put("is_deleted", false)
        }

        val reqBuilder = okhttp3.Request.Builder()
            .url("$url/rest/v1/products")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Prefer", "return=representation")

        val requestBody = productJson.toString().toRequestBody("application/json".toMediaType())
        val request = reqBuilder.post(requestBody).build()
        val response = okHttpClient.newCall(request).execute()
        val resOk = response.isSuccessful
        val resCode = response.code
        // Read after the status check values were saved and before close(), so the error log can
        // include the server body.
        val resStr = response.body?.string() ?: ""
        response.close()

        if (!resOk) {
            logSystemError("CRITICAL", source = "SUPABASE", action = "CREATE_PRODUCT", httpStatus = resCode, errorMessage = "Failed to create product: HTTP $resCode $resStr")
            throw IllegalStateException("فشل إضافة المنتج في السحابة (رمز: $resCode)")
        }

        // When the insert answers without rows, the clock value becomes the id, and the image and
        // attribute rows below are attached to it.
        var newServerProductId = System.currentTimeMillis()
        if (resStr.isNotBlank()) {
            val arr = org.json.JSONArray(resStr)
            if (arr.length() > 0) {
                newServerProductId = arr.getJSONObject(0).optLong("id", newServerProductId)
            }
        }

        // Now add product images and attributes referencing the new Product ID
        // coroutineScope returns only after every row launched by launchProductExtras is posted.
        coroutineScope {
            // Receives the uploaded values, not the device paths passed in.
            launchProductExtras(this@OsmanRepository, uploadedImages, attributes, url, key, newServerProductId)
        }

        refreshAllFromSupabase()
        newServerProductId
    }

    suspend fun updateProduct(
        productId: Long,
        title: String,
        description: String,
        price: Double,
        currency: String,
        availability: String,
        images: List<String>,
        attributes: List<Pair<String, String>>
    ) = withContext(Dispatchers.IO) {
        // All logic lives in ProductUpdate, which is given the repository to reach its client and
        // flows.
        ProductUpdate(productId, this@OsmanRepository, images, title, description, price, currency, availability, attributes).updateProduct()
    }

    /**
     * Removes the product, its images, attributes and reactions from local state first. It then
     * deletes the three child tables on the server, ignoring errors, and finally the product row.
     * A 404 counts as success. Any other failure logs and throws, skipping the sync, while the
     * local removal stays.
     */
    suspend fun deleteProduct(productId: Long) = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key

        // Remove from local state
        _productsFlow.value = _productsFlow.value.filter { it.id != productId }
        _productImagesFlow.value = _productImagesFlow.value.filter { it.productId != productId }
        _productAttributesFlow.value = _productAttributesFlow.value.filter { it.productId != productId }
        _productReactionsFlow.value = _productReactionsFlow.value.filter { it.productId != productId }

        // Supabase source API Deletion
        try {
            okhttp3.Request.Builder()
                .url("$url/rest/v1/product_images?product_id=eq.$productId")
                .addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .delete().build().let { okHttpClient.newCall(it).execute().close() }
        } catch (_: Exception) {}

        try {
            okhttp3.Request.Builder()
                .url("$url/rest/v1/product_attributes?product_id=eq.$productId")
                .addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .delete().build().let { okHttpClient.newCall(it).execute().close() }
        } catch (_: Exception) {}

        try {
            okhttp3.Request.Builder()
                .url("$url/rest/v1/product_reactions?product_id=eq.$productId")
                .addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .delete().build().let { okHttpClient.newCall(it).execute().close() }
        } catch (_: Exception) {}

        // Deleted after its child rows, in the same order as deletePage uses per product.
        val deleteReq = okhttp3.Request.Builder()
            .url("$url/rest/v1/products?id=eq.$productId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .delete()
            .build()
        
        val res = okHttpClient.newCall(deleteReq).execute()
        val resOk = res.isSuccessful
        val resCode = res.code
        res.close()

        if (!resOk && resCode != 404) {
            logSystemError("CRITICAL", source = "SUPABASE", action = "DELETE_PRODUCT", errorMessage = "Delete product failed: HTTP $resCode")
            throw IllegalStateException("فشل حذف المنتج من السحابة (رمز: $resCode)")
        }

        // Refresh lists from backend
        refreshAllFromSupabase()
    }

    /**
     * The title is captured before the flag changes; an unknown id uses a fixed placeholder title
     * in the audit entry. The local flag is set, softDeleteProductBody writes it, and an audit row
     * is posted under the user "SYSTEM". Failures in logAuditAction are swallowed, so they do not
     * undo the deletion.
     */
    suspend fun softDeleteProduct(productId: Long) = withContext(Dispatchers.IO) {
        val curProd = _productsFlow.value.find { it.id == productId }
        val oldTitle = curProd?.title ?: "منتج غير معروف"
        // The in-memory isDeleted flag changes first; softDeleteProductBody then writes it to the server.
        _productsFlow.value = _productsFlow.value.map {
            if (it.id == productId) it.copy(isDeleted = true) else it
        }
        softDeleteProductBody(productId)
        logAuditAction("SYSTEM", "تم حذف منتج للأرشيف: $oldTitle", "عطّل المنتج عن العرض وأضافه ض سلة المهملات")
    }

    /**
     * Mirrors softDeleteProduct: clears the local flag, calls restoreProductRemote, then posts an
     * audit row as "SYSTEM".
     */
    suspend fun restoreProduct(productId: Long) = withContext(Dispatchers.IO) {
        val curProd = _productsFlow.value.find { it.id == productId }
        val oldTitle = curProd?.title ?: "منتج غير معروف"
        // Restore is the inverse of softDeleteProduct, written to the server by restoreProductRemote.
        _productsFlow.value = _productsFlow.value.map {
            if (it.id == productId) it.copy(isDeleted = false) else it
        }
        restoreProductRemote(productId)
        logAuditAction("SYSTEM", "تم استعادة منتج من الأرشيف: $oldTitle", "تفعيل ظهور المنتج في المتجر")
    }

    /**
     * Page attributes are not stored in this repository: the getter emits one empty list, and both
     * writers return without doing anything.
     */
    fun getAttributesForPage(pageId: Long): Flow<List<PageAttributeEntity>> = flowOf(emptyList())
    suspend fun savePageAttributes(pageId: Long, attributes: List<PageAttributeEntity>) {}
    suspend fun addPageAttribute(pageId: Long, name: String, value: String, type: String) {}


    /**
     * Toggle rule per user and product: reacting with the type already stored removes the
     * reaction, and any other type replaces it. For example, with LIKE stored, LIKE again deletes
     * the row, while DISLIKE swaps it locally and posts a DISLIKE row. The local list is published
     * before the request. Network errors are logged as warnings, and the finally block syncs
     * whatever happened.
     */
    suspend fun reactToProduct(userId: String, productId: Long, type: String) {
        withContext(Dispatchers.IO) {
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            // Only remove if toggling the exact same type.
            val currentReactions = _productReactionsFlow.value.toMutableList()
            // At most one reaction per user and product is kept locally, because both branches
            // below first remove any existing one.
            val existing = currentReactions.find { it.userId == userId && it.productId == productId }
            val isRemoving = existing != null && existing.reactionType == type
            
            if (isRemoving) {
                currentReactions.removeAll { it.userId == userId && it.productId == productId }
            } else {
                currentReactions.removeAll { it.userId == userId && it.productId == productId }
                currentReactions.add(ProductReactionEntity(userId = userId, productId = productId, reactionType = type))
            }

            // Published before the request, so counts computed by the product flows change
            // immediately.
            _productReactionsFlow.value = currentReactions

            try {
                if (isRemoving) {
                    val delReq = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/product_reactions?user_id=eq.$userId&product_id=eq.$productId")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .delete()
                        .build()
                    // use() closes the response even when logging throws. A 404 means there was
                    // nothing to delete and is not logged.
                    okHttpClient.newCall(delReq).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 404) {
                            logSystemError(severity = "WARNING", source = "SUPABASE", action = "REMOVE_REACTION", errorMessage = "Remove reaction warning: HTTP ${resp.code}")
                        }
                    }
                } else {
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("product_id", productId)
                        put("reaction_type", type)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/product_reactions")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .addHeader("Prefer", "resolution=merge-duplicates")
                        .post(json.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 409) {
                            logSystemError(severity = "WARNING", source = "SUPABASE", action = "SAVE_REACTION", errorMessage = "Save reaction warning: HTTP ${resp.code}")
                        }
                    }
                }
            } catch (e: Exception) {
                logSystemError(severity = "WARNING", source = "SUPABASE", action = "REACT_PRODUCT", errorMessage = "React to product exception: ${e.message}")
            } finally {
                // Runs in finally, so the sync happens after success, HTTP warnings and exceptions
                // alike.
                refreshAllFromSupabase()
            }
        }
    }

    /**
     * Emits null when the user has no reaction on that product.
     */
    fun getProductReaction(userId: String, productId: Long): Flow<ProductReactionEntity?> = _productReactionsFlow.map { list ->
        list.find { it.userId == userId && it.productId == productId }
    }

    /**
     * Emits true while any favorite matches the user and page pair.
     */
    fun isFavorite(userId: String, pageId: Long): Flow<Boolean> = _favoritesFlow.map { list ->
        list.any { it.userId == userId && it.pageId == pageId }
    }

    /**
     * Decides add or remove from the local favorites snapshot but does not edit that list itself.
     * isFavorite changes only when _favoritesFlow is next replaced. 404 on delete and 409 on
     * insert are not reported; other failures are logged as warnings, and the sync in finally runs
     * in every case.
     */
    suspend fun toggleFavorite(userId: String, pageId: Long) {
        withContext(Dispatchers.IO) {
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key
            
            val isFav = _favoritesFlow.value.any { it.userId == userId && it.pageId == pageId }

            try {
                if (isFav) {
                    val req = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/favorites?user_id=eq.$userId&page_id=eq.$pageId")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .delete()
                        .build()
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 404) {
                            logSystemError(severity = "WARNING", source = "SUPABASE", action = "DELETE_FAV", errorMessage = "Delete favorite warning: HTTP ${resp.code}")
                        }
                    }
                } else {
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("page_id", pageId)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/favorites")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .addHeader("Prefer", "resolution=merge-duplicates")
                        .post(json.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 409) {
                            logSystemError(severity = "WARNING", source = "SUPABASE", action = "ADD_FAV", errorMessage = "Add favorite warning: HTTP ${resp.code}")
                        }
                    }
                }
            } catch (e: Exception) {
                logSystemError(severity = "WARNING", source = "SUPABASE", action = "TOGGLE_FAV", errorMessage = "Toggle favorite exception: ${e.message}")
            } finally {
                refreshAllFromSupabase()
            }
        }
    }

    /**
     * A new FavoritePagesFilter is bound to userId per call, and its filter method combines the
     * favorites and pages lists on every change of either.
     */
    fun getFavoritePages(userId: String): Flow<List<PageEntity>> = _favoritesFlow.combine(_pagesFlow, FavoritePagesFilter(userId)::filter)




    // ================= إدارة البلاغات =================

    /**
     * يرسل بلاغاً جديداً إلى السحابة عبر Supabase REST API.
     * يكتب مباشرة إلى جدول reports في Supabase Cloud.
     * يرمي IllegalStateException عند فشل الطلب.
     */
    suspend fun sendReport(userId: String, pageId: Long, reason: String) =
        withContext(Dispatchers.IO) {
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            val json = JSONObject().apply {
                put("user_id", userId)
                put("page_id", pageId)
                put("reason", reason)
                put("status", "PENDING")
            }

            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/reports")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = okHttpClient.newCall(request).execute()
            // The response is closed before logging and throwing, so the failed connection returns
            // to the pool.
            if (!response.isSuccessful) {
                val code = response.code; response.close()
                logSystemError("WARNING", "SUPABASE", errorMessage = "Send report failed: HTTP $code", action = "SEND_REPORT")
                throw IllegalStateException("فشل إرسال البلاغ إلى السحابة")
            }
            // Closed on the success path too, before the sync.
            response.close()

            // إعادة التحميل من السحابة
            refreshAllFromSupabase()
        }

    fun getAllReports(): Flow<List<ReportEntity>> = _reportsFlow.asStateFlow()

    suspend fun updateReportStatus(reportId: Long, status: String) =
        withContext(Dispatchers.IO) {
            // The helper receives the repository so it can use the shared client and state flows.
            updateReportStatusRemote(reportId, this@OsmanRepository, status)
        }

    suspend fun deleteReport(reportId: Long) =
        withContext(Dispatchers.IO) {
            ReportDeleter(reportId, this@OsmanRepository).perform()
        }

    // ================= إدارة التنبيهات (Notifications) =================

    fun getAllNotificationsAdmin(): Flow<List<NotificationEntity>> =
        _notificationsFlow.asStateFlow()

    /**
     * email and username default to "", and that is what getNotifications passes along with the
     * id.
     */
    fun getNotificationsForUser(
        userId: String,
        email: String = "",
        username: String = ""
    ): Flow<List<NotificationEntity>> = NotificationsFlow(_notificationsFlow, userId, email, username)

    fun getNotifications(userId: String): Flow<List<NotificationEntity>> =
        getNotificationsForUser(userId)

    /**
     * Marks the notification read locally first, then patches the server row. The HTTP status is
     * not checked and exceptions are swallowed, so the server row can stay unread while the local
     * copy shows it as read.
     */
    suspend fun markNotificationRead(id: Long) {
        withContext(Dispatchers.IO) {
            val old = _notificationsFlow.value.map { if (it.id == id) it.copy(isRead = true) else it }
            _notificationsFlow.value = old
            try {
                val supabaseUrl = SupabaseConfig.url
                val supabaseKey = SupabaseConfig.key
                val json = JSONObject().apply { put("is_read", true) }
                val req = Request.Builder()
                    .url("$supabaseUrl/rest/v1/notifications?id=eq.$id")
                    .addHeader("apikey", supabaseKey)
                    .addHeader("Authorization", "Bearer $supabaseKey")
                    .patch(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(req).execute().close()
            } catch (_: Exception) {}
        }
    }

    suspend fun createNotification(userId: String, title: String, message: String) {
        withContext(Dispatchers.IO) {
            // Runs the helper on Dispatchers.IO and discards its result.
            createNotificationBody(userId, title, message)
        }
    }

    // ================= إحصائيات الصفحات المفصلة =================

    fun getPageStatistics(pageId: Long): Flow<PageStatisticsEntity?> =
        flowOf(PageStatisticsEntity(pageId))

    // ================= عمليات فارغة (Placeholders) =================

    suspend fun viewPage(pageId: Long) { /* no-op */ }
    /**
     * These record and view calls do nothing, and getDailyStatsForPage emits one empty list.
     */
    suspend fun viewProduct(pageId: Long) { /* no-op */ }
    suspend fun recordPageDailyView(pageId: Long) {}
    suspend fun recordProductDailyView(pageId: Long) {}
    suspend fun recordFavoriteDailyChange(pageId: Long, increment: Boolean) {}
    fun getDailyStatsForPage(pageId: Long): Flow<List<PageDailyStatsEntity>> =
        flowOf(emptyList())

    // ================= سجل الرقابة (Audit Logs) =================

    suspend fun logAuditAction(userId: String, action: String, details: String) {
        // Posts one audit row and swallows every failure, so callers such as softDeleteProduct
        // continue whatever happens. ip_address is the fixed text "Android", and the device name
        // comes from Build.
        withContext(Dispatchers.IO) {
            try {
                val supabaseUrl = SupabaseConfig.url
                val supabaseKey = SupabaseConfig.key
                val json = JSONObject().apply {
                    put("user_id", userId)
                    put("action", action)
                    put("details", details)
                    put("ip_address", "Android")
                    put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                }
                val req = Request.Builder()
                    .url("$supabaseUrl/rest/v1/audit_logs")
                    .addHeader("apikey", supabaseKey)
                    .addHeader("Authorization", "Bearer $supabaseKey")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(req).execute().close()
            } catch (_: Exception) {}
        }
    }

    // auditLogs محلية
    fun getAuditLogs(): Flow<List<AuditLogEntity>> = _auditLogsFlow.asStateFlow()

    // ================= حساب المسافة الحقيقية (Haversine Formula) =================

    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine distance with inputs in degrees and the result in kilometres. For (0, 0) to
        // (0, 1): dLon is 0.0174533 rad, a is sin²(0.0087266), about 7.615e-5, c is about
        // 0.0174533, and 6371 × c is about 111.19 km.
        val R = 6371.0 // نصف قطر الأرض بالكيلومتر

        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)

        val a = sin(dLat / 2).pow(2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2.0)

        // The atan2 form stays accurate for short distances. For antipodal points a is 1, so
        // sqrt(1 - a) is 0 and c is π.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return R * c
    }

    /**
     * Read-only view of the cached users that activeUser also combines with.
     */
    fun getAllUsers(): Flow<List<UserEntity>> = _usersFlow.asStateFlow()

    /**
     * Updates the cached user when present, patches the status, logs a non-2xx answer as a warning
     * and writes exceptions to Logcat. It then syncs in every case. An id missing from the cache
     * is still patched on the server.
     */
    suspend fun updateUserStatus(userId: String, status: String) =
        withContext(Dispatchers.IO) {
            // تحديث local أولاً
            val old = _usersFlow.value.toMutableList()
            val idx = old.indexOfFirst { it.id == userId }
            if (idx >= 0) {
                old[idx] = old[idx].copy(status = status)
                _usersFlow.value = old
            }

            // مزامنة مع جدول users في Supabase عبر PATCH على /rest/v1/users?id=eq.<id>.
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            val json = JSONObject().apply {
                put("status", status)
            }
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/users?id=eq.$userId")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                val code = okHttpClient.newCall(req).execute().let { r ->
                    val c = r.code; r.close(); c
                }
                if (code !in 200..299) {
                    logSystemError("WARNING", "SUPABASE", errorMessage = "Update user status failed: HTTP $code", action = "UPDATE_USER_STATUS")
                }
            } catch (e: Exception) {
                Log.w("OSMAN_SUPABASE", "Update user status error: ${e.message}")
            }
            // إعادة تحميل البيانات من السحابة لمزامنة الحالة
            refreshAllFromSupabase()
        }

    /**
     * Both wrappers run their helper on Dispatchers.IO and return its result.
     */
    suspend fun softDeleteUser(userId: String) =
        withContext(Dispatchers.IO) {
            softDeleteUserBody(userId)
        }

    suspend fun restoreUser(userId: String) =
        withContext(Dispatchers.IO) {
            restoreUserRemote(userId)
        }


    /**
     * Order: capture the user's pages and their products, remove all related local rows, log out
     * if this is the active user, then delete on the server. Server deletes go user-linked rows
     * first, then a soft delete, each product's children and row, each page's children and row,
     * and finally the user row. Only the final delete is checked. A user with one page and two
     * products costs 6 + 1 + 8 + 6 + 1 = 22 requests.
     */
    suspend fun deleteUserPermanently(userId: String) =
        withContext(Dispatchers.IO) {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key

            // Find pages and products to delete as well
            val pages = _pagesFlow.value.filter { it.ownerId == userId }
            val pageIds = pages.map { it.id }
            val products = _productsFlow.value.filter { pageIds.contains(it.pageId) }
            val productIds = products.map { it.id }

            // 1. Remove from local flow immediately
            _usersFlow.value = _usersFlow.value.filter { it.id != userId }
            _pagesFlow.value = _pagesFlow.value.filter { it.ownerId != userId }
            _productsFlow.value = _productsFlow.value.filter { !pageIds.contains(it.pageId) }
            // A favorite survives only if it was made by someone else and points at a page this
            // user does not own.
            _favoritesFlow.value = _favoritesFlow.value.filter { it.userId != userId && !pageIds.contains(it.pageId) }
            _reportsFlow.value = _reportsFlow.value.filter { it.userId != userId && !pageIds.contains(it.pageId) }
            // Messages in both directions are removed, matching the two server deletes below.
            _chatMessagesFlow.value = _chatMessagesFlow.value.filter { it.senderId != userId && it.receiverId != userId }
            _notificationsFlow.value = _notificationsFlow.value.filter { it.userId != userId }

            // If current user deletes their own account, log out
            try {
                // The session is read from the DataStore at this moment, so an admin deleting
                // another account stays signed in.
                val activeUserId = ActiveUserIdFlow(context.dataStore.data, this@OsmanRepository).first()
                if (activeUserId == userId) {
                    logout()
                }
            } catch (e: Exception) {}

            // 2. Delete from Supabase cascading
            try {
                // Delete related items for this user
                // Favorites where user_id matches
                val delFavReq = Request.Builder()
                    .url("$url/rest/v1/favorites?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delFavReq).execute().close()
                } catch (ex: Exception) {}

                // Product reactions of this user
                val delReactReq = Request.Builder()
                    .url("$url/rest/v1/product_reactions?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delReactReq).execute().close()
                } catch (ex: Exception) {}

                // Notifications of this user
                val delNotifReq = Request.Builder()
                    .url("$url/rest/v1/notifications?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delNotifReq).execute().close()
                } catch (ex: Exception) {}

                // Reports of this user
                val delRepReq = Request.Builder()
                    .url("$url/rest/v1/reports?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delRepReq).execute().close()
                } catch (ex: Exception) {}

                // Chat messages sent by this user
                val delChat1 = Request.Builder()
                    .url("$url/rest/v1/chat_messages?sender_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delChat1).execute().close()
                } catch (ex: Exception) {}

                // Chat messages sent to this user
                val delChat2 = Request.Builder()
                    .url("$url/rest/v1/chat_messages?receiver_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delChat2).execute().close()
                } catch (ex: Exception) {}

                // Soft delete in users table before the hard delete below
                try {
                    // Marking the row first means that, if the final DELETE fails, the user is
                    // still flagged deleted with status DELETED.
                    val softDelReq = Request.Builder()
                        .url("$url/rest/v1/users?id=eq.$userId")
                        .addHeader("apikey", key)
                        .addHeader("Authorization", "Bearer $key")
                        .patch(
                            JSONObject().apply {
                                put("is_deleted", true)
                                put("status", "DELETED")
                            }.toString().toRequestBody("application/json".toMediaType())
                        ).build()
                    okHttpClient.newCall(softDelReq).execute().close()
                } catch (ex: Exception) {}

                // For related products and their configurations
                productIds.forEach { pId ->
                    // Delete images
                    val delPImg = Request.Builder()
                        .url("$url/rest/v1/product_images?product_id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    // Each child delete has its own try, so one failure does not stop the
                    // remaining requests.
                    try { okHttpClient.newCall(delPImg).execute().close() } catch (ex: Exception) {}

                    // Delete attributes
                    val delPAttr = Request.Builder()
                        .url("$url/rest/v1/product_attributes?product_id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPAttr).execute().close() } catch (ex: Exception) {}

                    // Delete product reactions
                    val delPReact = Request.Builder()
                        .url("$url/rest/v1/product_reactions?product_id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPReact).execute().close() } catch (ex: Exception) {}

                    // Now delete the product row
                    val delP = Request.Builder()
                        .url("$url/rest/v1/products?id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delP).execute().close() } catch (ex: Exception) {}
                }

                // For related pages and their configurations
                pageIds.forEach { pageId ->
                    // Delete attributes
                    val delAttr = Request.Builder()
                        .url("$url/rest/v1/page_attributes?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delAttr).execute().close() } catch (ex: Exception) {}

                    // Delete job postings
                    val delJobs = Request.Builder()
                        .url("$url/rest/v1/job_postings?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delJobs).execute().close() } catch (ex: Exception) {}

                    // Delete reports
                    val delPageReports = Request.Builder()
                        .url("$url/rest/v1/reports?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPageReports).execute().close() } catch (ex: Exception) {}

                    // Delete favorites for this page
                    val delPageFavs = Request.Builder()
                        .url("$url/rest/v1/favorites?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPageFavs).execute().close() } catch (ex: Exception) {}

                    // Delete daily stats
                    val delStats = Request.Builder()
                        .url("$url/rest/v1/page_daily_stats?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delStats).execute().close() } catch (ex: Exception) {}

                    // Finally, delete the page row
                    val delPage = Request.Builder()
                        .url("$url/rest/v1/pages?id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    // The page row is deleted after its five dependent tables.
                    try { okHttpClient.newCall(delPage).execute().close() } catch (ex: Exception) {}
                }

                // Finally delete from Supabase 'users' table
                val req = Request.Builder()
                    .url("$url/rest/v1/users?id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                val resp = okHttpClient.newCall(req).execute()
                val isSuccess = resp.isSuccessful
                val code = resp.code
                resp.close()
                // A 404 is tolerated. Other failures are logged, not thrown, and the sync below
                // still runs.
                if (!isSuccess && code != 404) {
                    logSystemError("CRITICAL", "SUPABASE", errorMessage = "Delete user permanently failed: HTTP $code", action = "DELETE_USER_PERM")
                }
            } catch (e: Exception) {
                logSystemError("CRITICAL", "SUPABASE", errorMessage = "Cascading delete user exception: ${e.message}", action = "DELETE_USER_CASCADE")
            }

            refreshAllFromSupabase()
        }


    /**
     * Upserts the user into the cache, replacing it in place or appending it at the end, then
     * patches five profile columns. Network errors are swallowed, and no sync runs, so the local
     * edit stays even if the server rejected it.
     */
    suspend fun updateUserProfileAdmin(user: UserEntity): Any = withContext(Dispatchers.IO) {
        // Update local flow
        val currentProfiles = _usersFlow.value.toMutableList()
        val idx = currentProfiles.indexOfFirst { it.id == user.id }
        if (idx != -1) {
            currentProfiles[idx] = user
        } else {
            currentProfiles.add(user)
        }
        _usersFlow.value = currentProfiles

        // Sync to Supabase
        try {
            val supabaseUrl = com.example.data.auth.SupabaseConfig.url
            val supabaseKey = com.example.data.auth.SupabaseConfig.key
            val body = JSONObject().apply {
                put("name", user.name)
                put("username", user.username)
                put("email", user.email)
                put("bio", user.bio)
                put("status", user.status)
            }
            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/users?id=eq.${user.id}")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {}
    }

    /**
     * Runs one update after another, and each runs its own full sync, so N ids cause N syncs.
     */
    suspend fun bulkChangeUserStatus(userIds: List<String>, status: String) {
        userIds.forEach { id ->
            updateUserStatus(id, status)
        }
    }

    /**
     * Sequential too, with whatever per-call work softDeleteUser does.
     */
    suspend fun bulkSoftDeleteUsers(userIds: List<String>) {
        userIds.forEach { id ->
            softDeleteUser(id)
        }
    }

    /**
     * Each id runs the full cascade in deleteUserPermanently, including its sync.
     */
    suspend fun bulkDeleteUsersPermanently(userIds: List<String>) {
        userIds.forEach { id ->
            deleteUserPermanently(id)
        }
    }

    // --- Chat Messages ---
    val allChatMessages: StateFlow<List<ChatMessageEntity>> = _chatMessagesFlow.asStateFlow()

    /**
     * The selection rule is inside ChatMessagesBetweenFlow.
     */
    fun getChatMessagesBetween(user1: String, user2: String): Flow<List<ChatMessageEntity>> {
        return ChatMessagesBetweenFlow(_chatMessagesFlow, user1, user2)
    }

    /**
     * Marks only messages from senderId to receiverId, not the reply direction. The local list
     * changes first; the PATCH then applies the same filter on the server, and its errors are
     * ignored.
     */
    suspend fun markChatAsRead(senderId: String, receiverId: String) = withContext(Dispatchers.IO) {
        val list = _chatMessagesFlow.value.map { msg ->
            if (msg.senderId == senderId && msg.receiverId == receiverId) {
                msg.copy(isRead = true)
            } else {
                msg
            }
        }
        _chatMessagesFlow.value = list
        // Written to the table too, so the read marks outlive the next sync.
        try {
            // addQueryParameter percent-encodes the ids, so ids containing & or spaces cannot
            // break the filter the way string-built URLs could.
            val url = "${SupabaseConfig.url}/rest/v1/chat_messages".toHttpUrl().newBuilder()
                .addQueryParameter("sender_id", "eq.$senderId")
                .addQueryParameter("receiver_id", "eq.$receiverId")
                .build()
            val request = Request.Builder()
                .url(url)
                .addHeader("apikey", SupabaseConfig.key)
                .addHeader("Authorization", "Bearer ${SupabaseConfig.key}")
                .patch(JSONObject().put("is_read", true).toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().close()
        } catch (_: Exception) {}
    }

    suspend fun deleteChatHistoryBetween(user1: String, user2: String) = withContext(Dispatchers.IO) {
        ChatHistoryDeleter(user1, user2, this@OsmanRepository).perform()
    }

    /**
     * Locally, any receiverId equal to "ADMIN" in any letter case is marked read before the server
     * PATCH; server errors are ignored.
     */
    suspend fun markAllAdminChatsAsRead() = withContext(Dispatchers.IO) {
        val list = _chatMessagesFlow.value.map { msg ->
            if (msg.receiverId.equals("ADMIN", ignoreCase = true)) {
                msg.copy(isRead = true)
            } else {
                msg
            }
        }
        _chatMessagesFlow.value = list

        // Update Supabase Cloud DB
        try {
            val supabaseUrl = com.example.data.auth.SupabaseConfig.url
            val supabaseKey = com.example.data.auth.SupabaseConfig.key
            val body = JSONObject().apply {
                put("is_read", true)
            }
            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/chat_messages?receiver_id=eq.ADMIN")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {}
    }

    /**
     * Recounts on every change to the message list.
     */
    fun getUnreadAdminMessagesCount(): Flow<Int> {
        return _chatMessagesFlow.map { list ->
            list.count { it.receiverId.equals("ADMIN", ignoreCase = true) && !it.isRead }
        }
    }

    // --- Admin Access Logs ---

    suspend fun logAdminAccess(username: String, status: String, ip: String = "Android", device: String = "Android Device") = withContext(Dispatchers.IO) {
        // Posts one row with the client clock as timestamp; all failures are swallowed and nothing
        // is added to _adminAccessLogsFlow.
        try {
            val supabaseUrl = com.example.data.auth.SupabaseConfig.url
            val supabaseKey = com.example.data.auth.SupabaseConfig.key
            val body = JSONObject().apply {
                put("username", username)
                put("status", status)
                put("ip_address", ip)
                put("device_name", device)
                put("timestamp", System.currentTimeMillis())
            }
            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/admin_access_logs")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {}
    }

    fun getAdminAccessLogs(): Flow<List<AdminAccessLogEntity>> = _adminAccessLogsFlow.asStateFlow()

    // --- App Components Management ---

    fun getAppComponents(): Flow<List<AppComponentEntity>> = _appComponentsFlow.asStateFlow()

    /**
     * The local flag changes before the request, and patchAppComponent moves the network call onto
     * Dispatchers.IO.
     */
    suspend fun updateAppComponentVisibility(id: Long, isVisible: Boolean) {
        _appComponentsFlow.value = _appComponentsFlow.value.map { if (it.id == id) it.copy(isVisible = isVisible) else it }
        patchAppComponent(id, JSONObject().apply { put("is_visible", isVisible) })
    }

    /**
     * Colour and radius change together locally and in the single PATCH body.
     */
    suspend fun updateAppComponentStyle(id: Long, colorHex: String, radiusDp: Int) {
        _appComponentsFlow.value = _appComponentsFlow.value.map { if (it.id == id) it.copy(colorHex = colorHex, radiusDp = radiusDp) else it }
        patchAppComponent(id, JSONObject().apply { put("color_hex", colorHex); put("radius_dp", radiusDp) })
    }

    // Like the support channel updates: the local list changes first, errors are only logged.
    private suspend fun patchAppComponent(id: Long, json: JSONObject) = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${SupabaseConfig.url}/rest/v1/app_components?id=eq.$id")
                .addHeader("apikey", SupabaseConfig.key)
                .addHeader("Authorization", "Bearer ${SupabaseConfig.key}")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use() closes the response; the HTTP status is not inspected.
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_COMPONENTS", "Update app component error: ${e.message}")
        }
    }

    // --- Jobs ---

    fun getJobsForPage(pageId: Long): Flow<List<JobPostingEntity>> {
        return JobsForPageFlow(_jobPostingsFlow, pageId)
    }


    // --- Jobs Postings REST API ---
    suspend fun addJobPosting(job: JobPostingEntity) = withContext(Dispatchers.IO) {
        // Inserts the posting and throws on a non-2xx answer. The throw inside use() still closes
        // the response, and the sync after the block runs only on success.
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply {
            put("page_id", job.pageId)
            put("job_title", job.jobTitle)
            put("job_description", job.jobDescription)
            put("work_hours", job.workHours)
            put("salary", job.salary)
            put("pay_cycle", job.payCycle)
        }
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/job_postings")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        okHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                logSystemError(
                    "CRITICAL",
                    "SUPABASE",
                    errorMessage = "Add job failed: HTTP ${resp.code}",
                    action = "ADD_JOB"
                )
                throw IllegalStateException("فشل إضافة الوظيفة في السحابة (رمز: ${resp.code})")
            }
        }
        refreshAllFromSupabase()
    }

    suspend fun updateJobPosting(job: JobPostingEntity) = withContext(Dispatchers.IO) {
        // These two wrappers run their helpers on Dispatchers.IO.
        updateJobPostingBody(job)
    }

    suspend fun deleteJobPosting(job: JobPostingEntity) = withContext(Dispatchers.IO) {
        JobPostingDeleter(job, this@OsmanRepository).perform()
    }

    // --- Support Hub REST API ---
    fun getActiveSupportChannels(): Flow<List<SupportChannelEntity>> =
        ActiveSupportChannelsFlow(_supportChannelsFlow)

    /**
     * Admin view that includes hidden and soft-deleted channels.
     */
    fun getAllSupportChannelsAdmin(): Flow<List<SupportChannelEntity>> = _supportChannelsFlow.asStateFlow()

    suspend fun addSupportChannel(channel: SupportChannelEntity): Long = withContext(Dispatchers.IO) {
        // addSupportChannelBody leaves its local id in the list; the reload brings the server's ids.
        addSupportChannelBody(channel).also { refreshAllFromSupabase() }
    }

    /**
     * Replaces the local channel and rewrites the cache only when the id is present locally. The
     * PATCH is sent either way. Its status is not checked, and errors reach only Logcat, so the
     * local and cached copy may differ from the server.
     */
    suspend fun updateSupportChannel(channel: SupportChannelEntity) = withContext(Dispatchers.IO) {
        val currentMap = _supportChannelsFlow.value.toMutableList()
        val index = currentMap.indexOfFirst { it.id == channel.id }
        if (index >= 0) {
            currentMap[index] = channel
            _supportChannelsFlow.value = currentMap
            saveCachedSupportChannels(currentMap)
        }
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply {
            put("name_ar", channel.nameAr)
            put("name_en", channel.nameEn)
            put("name_tr", channel.nameTr)
            put("platform", channel.platform)
            put("contact_value", channel.contactValue)
            put("icon_emoji", channel.iconEmoji)
            put("is_visible", channel.isVisible)
            put("is_deleted", channel.isDeleted)
            put("sort_order", channel.sortOrder)
        }
        try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/support_channels?id=eq.${channel.id}")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_SUPPORT", "Update support channel error: ${e.message}")
        }
    }

    /**
     * Same local, cache, then PATCH sequence as updateSupportChannel, touching only is_visible.
     */
    suspend fun toggleSupportChannelVisibility(id: Long, isVisible: Boolean) = withContext(Dispatchers.IO) {
        val currentMap = _supportChannelsFlow.value.toMutableList()
        val index = currentMap.indexOfFirst { it.id == id }
        if (index >= 0) {
            currentMap[index] = currentMap[index].copy(isVisible = isVisible)
            _supportChannelsFlow.value = currentMap
            saveCachedSupportChannels(currentMap)
        }
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply { put("is_visible", isVisible) }
        try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_SUPPORT", "Toggle visibility error: ${e.message}")
        }
    }

    /**
     * Sets is_deleted locally, in the cache and on the server, keeping the row so
     * restoreSupportChannel can bring it back.
     */
    suspend fun softDeleteSupportChannel(id: Long) = withContext(Dispatchers.IO) {
        val currentMap = _supportChannelsFlow.value.toMutableList()
        val index = currentMap.indexOfFirst { it.id == id }
        if (index >= 0) {
            currentMap[index] = currentMap[index].copy(isDeleted = true)
            _supportChannelsFlow.value = currentMap
            saveCachedSupportChannels(currentMap)
        }
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply { put("is_deleted", true) }
        try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_SUPPORT", "Soft delete error: ${e.message}")
        }
    }



    /**
     * Declared after localPrefs, so the cache read during construction finds the preferences
     * already initialised.
     */
    private val _appUpdateFlow = MutableStateFlow(loadInitialAppUpdate())
    val appUpdateFlow: StateFlow<AppUpdateEntity?> = _appUpdateFlow.asStateFlow()

    /**
     * Clears is_deleted locally, in the cache and on the server; server errors reach only Logcat.
     */
    suspend fun restoreSupportChannel(id: Long) = withContext(Dispatchers.IO) {
        val currentChannels = _supportChannelsFlow.value.toMutableList()
        val index = currentChannels.indexOfFirst { it.id == id }
        if (index >= 0) {
            currentChannels[index] = currentChannels[index].copy(isDeleted = false)
            _supportChannelsFlow.value = currentChannels
            saveCachedSupportChannels(currentChannels)
        }
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val body = JSONObject()
        body.put("is_deleted", false)
        try {
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(body.toString().toRequestBody("application/json".toMediaType())).build()
            val resp = okHttpClient.newCall(req).execute()
            resp.close()
        } catch (e: Exception) { Log.w("OSMAN_SUPPORT", "Restore error: ${e.message}") }
    }

    /**
     * Removes the channel locally and rewrites the cache before the DELETE, so it disappears even
     * if the server call fails.
     */
    suspend fun deleteSupportChannelPermanently(id: Long) = withContext(Dispatchers.IO) {
        val currentChannels = _supportChannelsFlow.value.toMutableList()
        currentChannels.removeAll { it.id == id }
        _supportChannelsFlow.value = currentChannels
        saveCachedSupportChannels(currentChannels)
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        try {
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .delete().build()
            val resp = okHttpClient.newCall(req).execute()
            resp.close()
        } catch (e: Exception) { Log.w("OSMAN_SUPPORT", "Delete perm error: ${e.message}") }
    }

/**
 * Returns null when nothing is cached or the JSON cannot be parsed. Missing fields fall back to
 * defaults, such as version code 1 and active.
 */
private fun loadInitialAppUpdate(): AppUpdateEntity? {
        try {
            val jsonStr = localPrefs.getString("cached_app_update", null)
            if (!jsonStr.isNullOrBlank()) {
                val obj = JSONObject(jsonStr)
                return AppUpdateEntity(
                    id = obj.optLong("id", 1L),
                    versionCode = obj.optInt("version_code", 1),
                    versionName = obj.optString("version_name", "1.0.0"),
                    apkUrl = obj.optString("apk_url", ""),
                    title = obj.optString("title", "تحديث جديد متوفر"),
                    description = obj.optString("description", ""),
                    isForceUpdate = obj.optBoolean("is_force_update", false),
                    isActive = obj.optBoolean("is_active", true),
                    fileSizeMb = obj.optDouble("file_size_mb", 0.0),
                    releaseDate = obj.optString("release_date", ""),
                    updatedAt = obj.optLong("updated_at", System.currentTimeMillis())
                )
            }
        } catch (e: Exception) {
            Log.w("OSMAN_UPDATE", "Cache read error: ${e.message}")
        }
        return null
    }

    /**
     * A null update removes the cache entry, so the next start reads null.
     */
    private fun saveCachedAppUpdate(update: AppUpdateEntity?) {
        try {
            if (update == null) {
                localPrefs.edit().remove("cached_app_update").apply()
                return
            }
            val obj = JSONObject().apply {
                put("id", update.id)
                put("version_code", update.versionCode)
                put("version_name", update.versionName)
                put("apk_url", update.apkUrl)
                put("title", update.title)
                put("description", update.description)
                put("is_force_update", update.isForceUpdate)
                put("is_active", update.isActive)
                put("file_size_mb", update.fileSizeMb)
                put("release_date", update.releaseDate)
                put("updated_at", update.updatedAt)
            }
            localPrefs.edit().putString("cached_app_update", obj.toString()).apply()
        } catch (e: Exception) {
            Log.w("OSMAN_UPDATE", "Cache write error: ${e.message}")
        }
    }

    /**
     * Asks for the active update with the highest version_code, breaking ties by the higher id.
     * For example, two active rows with version_code 12 and ids 3 and 5 yield id 5. A found row
     * updates the flow and the cache and is returned with updatedAt set to now. In every other
     * case the current flow value, possibly from the cache, is returned.
     */
    suspend fun fetchLatestAppUpdate(): AppUpdateEntity? = withContext(Dispatchers.IO) {
        val supabaseUrl = com.example.data.auth.SupabaseConfig.url
        val supabaseKey = com.example.data.auth.SupabaseConfig.key
        try {
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/app_updates?is_active=eq.true&order=version_code.desc,id.desc&limit=1")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .get().build()
            val resp = okHttpClient.newCall(req).execute()
            if (resp.isSuccessful) {
                // A missing body is parsed as "[]", which leads to the fallback return below.
                val arr = JSONArray(resp.body?.string() ?: "[]")
                if (arr.length() > 0) {
                    val obj = arr.getJSONObject(0)
                    val update = AppUpdateEntity(
                        id = obj.optLong("id", 1L),
                        versionCode = obj.optInt("version_code", 1),
                        versionName = obj.optString("version_name", "1.0.0"),
                        apkUrl = obj.optString("apk_url", ""),
                        title = obj.optString("title", "تحديث جديد متوفر"),
                        description = obj.optString("description", ""),
                        isForceUpdate = obj.optBoolean("is_force_update", false),
                        isActive = obj.optBoolean("is_active", true),
                        fileSizeMb = obj.optDouble("file_size_mb", 0.0),
                        releaseDate = obj.optString("release_date", ""),
                        updatedAt = System.currentTimeMillis()
                    )
                    _appUpdateFlow.value = update
                    saveCachedAppUpdate(update)
                    return@withContext update
                }
            }
            // Reached only when no row was returned or the request failed.
            resp.close()
        } catch (e: Exception) { Log.w("OSMAN_UPDATE", "Fetch latest update error: ${e.message}") }
        return@withContext _appUpdateFlow.value
    }

    /**
     * First deactivates every active update, ignoring failures, then inserts the new one as active
     * with today's date in yyyy-MM-dd. If the insert fails, the deactivation stays and false is
     * returned. On success fetchLatestAppUpdate refreshes the flow and the cache before true is
     * returned.
     */
    suspend fun publishAppUpdate(versionCode: Int, versionName: String, apkUrl: String, title: String, description: String, isForceUpdate: Boolean, fileSizeMb: Double): Boolean = withContext(Dispatchers.IO) {
        val supabaseUrl = com.example.data.auth.SupabaseConfig.url
        val supabaseKey = com.example.data.auth.SupabaseConfig.key
        // Deactivate all existing active updates
        try {
            val deactBody = org.json.JSONObject().put("is_active", false).toString()
            val deactReq = Request.Builder()
                .url("$supabaseUrl/rest/v1/app_updates?is_active=eq.true")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(deactBody.toRequestBody("application/json".toMediaType())).build()
            okHttpClient.newCall(deactReq).execute().close()
        } catch (_: Exception) {}
        // Insert new update
        try {
            val json = JSONObject().apply {
                put("version_code", versionCode); put("version_name", versionName)
                put("apk_url", apkUrl); put("title", title); put("description", description)
                put("is_force_update", isForceUpdate); put("is_active", true)
                put("file_size_mb", fileSizeMb)
                put("release_date", java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date()))
            }
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/app_updates")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey")
                .post(json.toString().toRequestBody("application/json".toMediaType())).build()
            val resp = okHttpClient.newCall(req).execute()
            val success = resp.isSuccessful
            resp.close()
            if (success) fetchLatestAppUpdate()
            return@withContext success
        } catch (e: Exception) { Log.e("OSMAN_UPDATE", "Publish error: ${e.message}", e); return@withContext false }
    }
}
