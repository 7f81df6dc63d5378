/*
 * Restores a soft-deleted page in Supabase by PATCHing is_deleted to false on the row whose id
 * matches, then returns the result of a full refresh from Supabase. A failed status is logged as a
 * WARNING system error and raised as IllegalStateException carrying the code.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OsmanRepository.restorePageRemote(pageId: Long): Any? {
    val supabaseUrl = SupabaseConfig.url
    val supabaseKey = SupabaseConfig.key
    val body = JSONObject().apply { put("is_deleted", false) }
    // The same key is sent as the apikey header and as the bearer token, and the id goes into a
    // PostgREST eq filter.
    val req = Request.Builder()
        .url("$supabaseUrl/rest/v1/pages?id=eq.$pageId")
        .addHeader("apikey", supabaseKey)
        .addHeader("Authorization", "Bearer $supabaseKey")
        .patch(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    val resp = okHttpClient.newCall(req).execute()
    val ok = resp.isSuccessful
    val code = resp.code
    resp.close()
    if (!ok) {
        logSystemError(
            severity = "WARNING",
            source = "SUPABASE",
            errorMessage = "Restore page failed: HTTP $code",
            action = "RESTORE_PAGE"
        )
        throw IllegalStateException("فشل استعادة الصفحة (رمز: $code)")
    }
    return refreshAllFromSupabase()
}
