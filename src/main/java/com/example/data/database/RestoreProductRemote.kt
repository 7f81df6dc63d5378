/*
 * Restores a soft-deleted product in Supabase through a PATCH setting is_deleted to false on the
 * matching id, then returns the result of a full refresh from Supabase. The response is closed
 * right after its status is read, and a failure is logged as a WARNING system error before
 * IllegalStateException is thrown.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OsmanRepository.restoreProductRemote(productId: Long): Any? {
    val supabaseUrl = SupabaseConfig.url
    val supabaseKey = SupabaseConfig.key
    val body = JSONObject().apply { put("is_deleted", false) }
    val req = Request.Builder()
        .url("$supabaseUrl/rest/v1/products?id=eq.$productId")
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
            errorMessage = "Restore product failed: HTTP $code",
            action = "RESTORE_PROD"
        )
        throw IllegalStateException("فشل استعادة المنتج (رمز: $code)")
    }
    // Reached only after a successful PATCH, so the refresh picks up the restored product.
    return refreshAllFromSupabase()
}
