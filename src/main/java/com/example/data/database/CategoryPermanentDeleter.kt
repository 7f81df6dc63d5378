/*
 * Deletes the category whose id equals categoryId through Supabase's REST filter id=eq., sending
 * the configured key both as apikey and as a bearer token. A 2xx status reloads all repository
 * data; any other status is logged as CRITICAL and then thrown as IllegalStateException.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.Request

/** يحذف القسم نهائياً من Supabase ثم يعيد تحميل البيانات. */
internal class CategoryPermanentDeleter(
    private val categoryId: Long,
    private val repository: OsmanRepository,
) {
    suspend fun perform() {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val endpoint = "$supabaseUrl/rest/v1/categories?id=eq.$categoryId"
        val request = Request.Builder()
            .url(endpoint)
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .delete()
            .build()
        // Exceptions from execute, such as network errors, propagate without being logged; the
        // success flag and code are copied out so the response can be closed before the refresh or
        // the throw.
        val ok = repository.okHttpClient.newCall(request).execute()
        val isOk = ok.isSuccessful
        val code = ok.code
        ok.close()
        if (isOk) {
            repository.refreshAllFromSupabase()
        } else {
            repository.logSystemError(
                errorMessage = "Permanent delete category failed: HTTP $code",
                severity = "CRITICAL",
                source = "SUPABASE",
                action = "DELETE_CATEGORY_PERM"
            )
            throw IllegalStateException("فشل حذف القسم نهائياً من السحابة (رمز: $code)")
        }
    }
}
