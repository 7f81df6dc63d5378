/*
 * Soft-deletes a category by PATCHing is_deleted to true on the categories row whose id equals
 * categoryId, then calls refreshAllFromSupabase. A non-2xx reply is logged as WARNING and thrown
 * as IllegalStateException, which skips the refresh.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OsmanRepository.softDeleteCategoryBody(categoryId: Long) {
    withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url; val key = SupabaseConfig.key
        val jsonObj = JSONObject(); jsonObj.put("is_deleted", true)
        val req = Request.Builder().url("$url/rest/v1/categories?id=eq.$categoryId").addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
            .patch(jsonObj.toString().toRequestBody("application/json".toMediaType())).build()
        // The response is closed before the status check, so it is released even when the function
        // throws.
        val resp = okHttpClient.newCall(req).execute(); val ok = resp.isSuccessful; val code = resp.code; resp.close()
        if (!ok) {
            logSystemError("WARNING", "SUPABASE", action = "SOFT_DELETE_CATEGORY", errorMessage = "Soft delete category failed: HTTP $code")
            // The thrown message is user-facing text with the HTTP code appended.
            throw IllegalStateException("فشل تعطيل القسم في السحابة (رمز: $code)")
        }
        refreshAllFromSupabase()
    }
}
