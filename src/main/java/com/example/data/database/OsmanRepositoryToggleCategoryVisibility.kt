/*
 * Flips one category's `is_visible` flag with a Supabase PATCH filtered by id, logs a WARNING and
 * throws if the status is not 2xx, then reloads the local data from Supabase.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun OsmanRepository.toggleCategoryVisibilityBody(categoryId: Long, currentVisible: Boolean) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        // The new value is the negation of what the caller passes, so `currentVisible = true`
        // sends `false`.
        val json = JSONObject().apply { put("is_visible", !currentVisible) }
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/categories?id=eq.$categoryId")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .patch(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val resp = okHttpClient.newCall(req).execute()
        val isOk = resp.isSuccessful
        val code = resp.code
        // The success flag and status are read before `close`, because the messages below still
        // need them.
        resp.close()
        if (!isOk) {
            logSystemError(
                severity = "WARNING",
                source = "SUPABASE",
                errorMessage = "Toggle category visibility failed: HTTP $code",
                action = "TOGGLE_CATEGORY_VIS"
            )
            throw IllegalStateException("فشل تغيير حالة ظهور القسم (رمز: $code)")
        }
        // The reload runs only after a successful PATCH.
        refreshAllFromSupabase()
    }
