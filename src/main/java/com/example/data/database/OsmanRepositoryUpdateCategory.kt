/*
 * Writes a category's editable fields to its Supabase row with a PATCH filtered by `category.id`.
 * A non-2xx status is logged as CRITICAL and then thrown, so no refresh happens. On success, the
 * local data is reloaded from Supabase so it shows the new row.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun OsmanRepository.updateCategoryBody(category: CategoryEntity) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        // Every listed column is sent, `is_deleted` included, so the entity's values overwrite the
        // whole editable state of the row.
        val json = JSONObject().apply {
            put("name_ar", category.nameAr)
            put("name_en", category.nameEn)
            put("name_tr", category.nameTr)
            put("icon", category.icon)
            put("is_visible", category.isVisible)
            put("is_deleted", category.isDeleted)
            put("sort_order", category.sortOrder)
        }

        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/categories?id=eq.${category.id}")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .patch(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val resp = okHttpClient.newCall(request).execute()
        val isOk = resp.isSuccessful
        val code = resp.code
        // The response is closed right after its status is copied, because its body is never read.
        resp.close()
        if (!isOk) {
            logSystemError(
                severity = "CRITICAL",
                source = "SUPABASE",
                errorMessage = "Update category failed: HTTP $code",
                action = "UPDATE_CATEGORY"
            )
            // The thrown message is in Arabic for the caller, while the log entry above is in
            // English.
            throw IllegalStateException("فشل تعديل بيانات القسم في السحابة (رمز: $code)")
        }

        refreshAllFromSupabase()
    }
