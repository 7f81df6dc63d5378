package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** يحدّث حالة البلاغ في Supabase ثم يعيد تحميل البيانات. */
internal suspend fun updateReportStatusRemote(reportId: Long, repository: OsmanRepository, status: String) {
    val supabaseUrl = SupabaseConfig.url
    val supabaseKey = SupabaseConfig.key
    val request = Request.Builder()
        .url("$supabaseUrl/rest/v1/reports?id=eq.$reportId")
        .addHeader("apikey", supabaseKey)
        .addHeader("Authorization", "Bearer $supabaseKey")
        .patch(JSONObject().put("status", status).toString().toRequestBody("application/json".toMediaType()))
        .build()
    val response = repository.okHttpClient.newCall(request).execute()
    val success = response.isSuccessful
    val code = response.code
    response.close()
    if (!success) {
        repository.logSystemError("WARNING", "SUPABASE", errorMessage = "Update report status failed: HTTP $code", action = "UPDATE_REPORT_STATUS")
        throw IllegalStateException("فشل تحديث حالة البلاغ (رمز: $code)")
    }
    repository.refreshAllFromSupabase()
}
