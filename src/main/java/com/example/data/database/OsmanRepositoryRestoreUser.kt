/*
 * Marks a user row active again by sending a PATCH to the Supabase REST users table that sets
 * is_deleted to false and status to ACTIVE, then calls refreshAllFromSupabase. A failed reply is
 * logged as CRITICAL and thrown, so the refresh runs only after success.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OsmanRepository.restoreUserRemote(userId: String) {
    // execute() blocks its thread, so the whole request runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url; val key = SupabaseConfig.key
        val jsonObj = JSONObject(); jsonObj.put("is_deleted", false); jsonObj.put("status", "ACTIVE")
        val req = Request.Builder().url("$url/rest/v1/users?id=eq.$userId").addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
            .patch(jsonObj.toString().toRequestBody("application/json".toMediaType())).build()
        // Only the success flag and status code are kept, and the response is closed before any
        // log or throw.
        val resp = okHttpClient.newCall(req).execute(); val ok = resp.isSuccessful; val code = resp.code; resp.close()
        if (!ok) {
            logSystemError("CRITICAL", "SUPABASE", action = "RESTORE_USER", errorMessage = "Restore user failed: HTTP $code")
            throw IllegalStateException("فشل استعادة حساب المستخدم في السحابة (رمز: $code)")
        }
        refreshAllFromSupabase()
    }
}
