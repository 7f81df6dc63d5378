/*
 * Deactivates a user row in Supabase by PATCHing is_deleted and a SOFT_DELETED status, then
 * returns the result of a full refresh from Supabase. A non-success HTTP status is logged at
 * CRITICAL severity and thrown, which skips the refresh.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

internal suspend fun OsmanRepository.softDeleteUserBody(userId: String): Any {

    val supabaseUrl = SupabaseConfig.url
    val supabaseKey = SupabaseConfig.key

    val json = JSONObject().apply {
        put("is_deleted", true)
        put("status", "SOFT_DELETED")
    }
    // The user id is URL-encoded because, unlike the numeric product id, it is a String placed
    // directly in the query.
    val req = Request.Builder()
        .url("$supabaseUrl/rest/v1/users?id=eq.${URLEncoder.encode(userId, "UTF-8")}")
        .addHeader("apikey", supabaseKey)
        .addHeader("Authorization", "Bearer $supabaseKey")
        .patch(json.toString().toRequestBody("application/json".toMediaType()))
        .build()

    // The response is closed before the status is acted on
    val resp = okHttpClient.newCall(req).execute()
    val ok = resp.isSuccessful
    val code = resp.code
    resp.close()
    if (!ok) {
        logSystemError(
            severity = "CRITICAL",
            source = "SUPABASE",
            functionName = "SOFT_DELETE_USER",
            errorMessage = "Soft delete user failed: HTTP $code"
        )
        throw IllegalStateException("فشل تعطيل حساب المستخدم في السحابة (رمز: $code)")
    }
    return refreshAllFromSupabase()
}
