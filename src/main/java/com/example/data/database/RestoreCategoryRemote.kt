/*
 * Restores a soft-deleted category in Supabase with a PATCH that sets is_deleted to false on the
 * row matching the id, then reloads all data from Supabase and returns that result. Any non-2xx
 * status is logged as a WARNING system error and then thrown as IllegalStateException.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OsmanRepository.restoreCategoryRemote(categoryId: Long): Any? {
    val supabaseUrl = SupabaseConfig.url
    val supabaseKey = SupabaseConfig.key
    val body = JSONObject().apply { put("is_deleted", false) }
    val req = Request.Builder()
        .url("$supabaseUrl/rest/v1/categories?id=eq.$categoryId")
        .addHeader("apikey", supabaseKey)
        .addHeader("Authorization", "Bearer $supabaseKey")
        .patch(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    val resp = okHttpClient.newCall(req).execute()
    val isOk = resp.isSuccessful
    val code = resp.code
    // Status and code are read first so the response is closed on both paths, before any logging
    // or throwing.
    resp.close()
    if (!isOk) {
        logSystemError(
            severity = "WARNING",
            source = "SUPABASE",
            errorMessage = "Restore category failed: HTTP $code",
            action = "RESTORE_CATEGORY"
        )
        throw IllegalStateException("فشل استعادة القسم في السحابة (رمز: $code)")
    }
    return refreshAllFromSupabase()
}
