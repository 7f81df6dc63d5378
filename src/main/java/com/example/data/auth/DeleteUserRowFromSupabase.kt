package com.example.data.auth

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Deletes the users row of userId. Runs on the IO dispatcher; false on a non-2xx reply or any
 * exception.
 */
internal suspend fun AuthManager.deleteUserRowFromSupabase(userId: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/users?id=eq.${URLEncoder.encode(userId, "UTF-8")}")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .delete()
            .build()
        okHttpClient.newCall(request).execute().use { response -> response.isSuccessful }
    } catch (e: Exception) {
        Log.e("NOVA_SUPABASE", "Error deleting user row from Supabase: ${e.message}")
        false
    }
}
