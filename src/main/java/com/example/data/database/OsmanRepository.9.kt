package com.example.data.database

import android.os.Build
import android.util.Log
import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class OsmanRepository {

    private val okHttpClient = OkHttpClient()

    private val _reportsFlow = MutableStateFlow<List<ReportEntity>>(emptyList())
    private val _notificationsFlow = MutableStateFlow<List<NotificationEntity>>(emptyList())
    private val _usersFlow = MutableStateFlow<List<UserEntity>>(emptyList())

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
                // New reports always start as PENDING; the client never sends another initial
                // status.
                put("status", "PENDING")
            }

            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/reports")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                // The code is read before close() so it can still be logged after the body is
                // released.
                val code = response.code; response.close()
                logSystemError("WARNING", "SUPABASE", message = "Send report failed: HTTP $code", action = "SEND_REPORT")
                // Throwing here skips the reload below, so the cached reports change only after a
                // successful insert.
                throw IllegalStateException("فشل إرسال البلاغ إلى السحابة")
            }
            response.close()

            // إعادة التحميل من السحابة
            refreshAllFromSupabase()
        }

    fun getAllReports(): Flow<List<ReportEntity>> = _reportsFlow.asStateFlow()

    suspend fun updateReportStatus(reportId: Long, status: String) =
        withContext(Dispatchers.IO) {
            updateReportStatusRemote(reportId, this@OsmanRepository, status)
        }

    suspend fun deleteReport(reportId: Long) =
        withContext(Dispatchers.IO) {
            deleteReportRemote(reportId, this@OsmanRepository)
        }

    // ================= إدارة التنبيهات (Notifications) =================

    fun getAllNotificationsAdmin(): Flow<List<NotificationEntity>> =
        _notificationsFlow.asStateFlow()

    fun getNotificationsForUser(
        userId: String,
        email: String = "",
        username: String = ""
    ): Flow<List<NotificationEntity>> = mapNotificationsForUser(_notificationsFlow, userId, email, username)

    /**
     * Matches on the user id only, because the email and username default to empty.
     */
    fun getNotifications(userId: String): Flow<List<NotificationEntity>> =
        getNotificationsForUser(userId)

    suspend fun markNotificationRead(id: Long) {
        withContext(Dispatchers.IO) {
            // The list is updated before the request, so the read mark shows at once and stays
            // even if the PATCH below fails, because every error is swallowed.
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
            createNotificationRemote(userId, title, message, this@OsmanRepository)
        }
    }

    // ================= إحصائيات الصفحات المفصلة =================

    fun getPageStatistics(pageId: Long): Flow<PageStatisticsEntity?> =
        flowOf(PageStatisticsEntity(pageId))

    // ================= عمليات فارغة (Placeholders) =================

    suspend fun viewPage(pageId: Long) { /* no-op */ }
    suspend fun viewProduct(pageId: Long) { /* no-op */ }
    suspend fun recordPageDailyView(pageId: Long) {}
    suspend fun recordProductDailyView(pageId: Long) {}
    suspend fun recordFavoriteDailyChange(pageId: Long, increment: Boolean) {}
    fun getDailyStatsForPage(pageId: Long): Flow<List<PageDailyStatsEntity>> =
        flowOf(emptyList())

    // ================= سجل الرقابة (Audit Logs) =================

    suspend fun logAuditAction(userId: String, action: String, details: String) {
        withContext(Dispatchers.IO) {
            try {
                val supabaseUrl = SupabaseConfig.url
                val supabaseKey = SupabaseConfig.key
                val json = JSONObject().apply {
                    put("user_id", userId)
                    put("action", action)
                    put("details", details)
                    // This field gets the fixed text "Android", not a network address.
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
    private val _auditLogsFlow = MutableStateFlow<List<AuditLogEntity>>(emptyList())
    fun getAuditLogs(): Flow<List<AuditLogEntity>> = _auditLogsFlow.asStateFlow()

    // ================= حساب المسافة الحقيقية (Haversine Formula) =================

    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371.0 // نصف قطر الأرض بالكيلومتر

        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)

        val a = sin(dLat / 2).pow(2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2.0)

        // c is the central angle in radians. atan2 keeps it accurate for very close and nearly
        // opposite points.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return R * c
    }

    fun getAllUsers(): Flow<List<UserEntity>> = _usersFlow.asStateFlow()

    suspend fun updateUserStatus(userId: String, status: String) =
        withContext(Dispatchers.IO) {
            // تحديث local أولاً
            val old = _usersFlow.value.toMutableList()
            val idx = old.indexOfFirst { it.id == userId }
            // A user missing from the cached list is not added; only the remote PATCH applies to
            // them.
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
                // Same 2xx range as OkHttp's isSuccessful. A failure is logged, not thrown, so
                // callers never see it.
                if (code !in 200..299) {
                    logSystemError("WARNING", "SUPABASE", message = "Update user status failed: HTTP $code", action = "UPDATE_USER_STATUS")
                }
            } catch (e: Exception) {
                Log.w("OSMAN_SUPABASE", "Update user status error: ${e.message}")
            }
            // إعادة تحميل البيانات من السحابة لمزامنة الحالة
            refreshAllFromSupabase()
        }

    suspend fun softDeleteUser(userId: String) =
        withContext(Dispatchers.IO) {
            softDeleteUserRemote(userId, this@OsmanRepository)
        }

    suspend fun restoreUser(userId: String) =
        withContext(Dispatchers.IO) {
            restoreUserRemote(userId, this@OsmanRepository)
        }

}
