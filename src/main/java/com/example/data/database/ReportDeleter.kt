/*
 * Deletes the report matching reportId with a single DELETE using the id=eq. filter, then reloads
 * everything from Supabase on a 2xx status. Failures are logged at WARNING severity, unlike the
 * CRITICAL level used by the category and job deleters, and are then thrown.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.Request

/** يحذف البلاغ من Supabase ثم يعيد تحميل البيانات. */
internal class ReportDeleter(
    private val reportId: Long,
    private val repository: OsmanRepository,
) {
    suspend fun perform() {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val endpoint = "$supabaseUrl/rest/v1/reports?id=eq.$reportId"
        val request = Request.Builder()
            .url(endpoint)
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .delete()
            .build()
        // An IOException from execute skips both the logging and the refresh.
        val ok = repository.okHttpClient.newCall(request).execute()
        val success = ok.isSuccessful
        val code = ok.code
        ok.close()
        if (success) {
            repository.refreshAllFromSupabase()
        } else {
            repository.logSystemError(
                errorMessage = "Delete report failed: HTTP $code",
                severity = "WARNING",
                source = "SUPABASE",
                action = "DELETE_REPORT"
            )
            throw IllegalStateException("فشل حذف البلاغ (رمز: $code)")
        }
    }
}
