/*
 * Marks one product as deleted in Supabase through a REST PATCH, then reloads all data from
 * Supabase and returns that result. A failure is logged as a warning and raised as an exception,
 * so the refresh runs only after a successful update.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// --- Sync & Soft Deletes ---
internal suspend fun OsmanRepository.softDeleteProductBody(productId: Long): Any {

    val supabaseUrl = SupabaseConfig.url
    val supabaseKey = SupabaseConfig.key

    val json = JSONObject().apply { put("is_deleted", true) }
    // The id filter uses the REST eq syntax, so only the row whose id equals productId is patched.
    val req = Request.Builder()
        .url("$supabaseUrl/rest/v1/products?id=eq.$productId")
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
            severity = "WARNING",
            source = "SUPABASE",
            functionName = "SOFT_DELETE_PROD",
            errorMessage = "Soft delete product failed: HTTP $code"
        )
        throw IllegalStateException("فشل حذف المنتج (رمز: $code)")
    }
    return refreshAllFromSupabase()
}
