/*
 * Sends a single GET to the Supabase users table, filtered by the URL-encoded id, and turns the
 * first row of the JSON array reply into a UserEntity. Each field is read with a fallback, so a
 * row with missing keys still yields a complete entity. Any network or parse error is logged, and
 * the function then falls through to null.
 */
package com.example.data.auth

import android.util.Log
import com.example.data.database.UserEntity
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import okhttp3.Request

/**
 * Looks the users row up by id. Runs on the IO dispatcher; email only fills fields the row lacks.
 * Returns null on a blank uid, a non-2xx reply, no row, or any exception.
 */
internal suspend fun AuthManager.fetchUserProfileFromSupabase(uid: String, email: String): UserEntity? = withContext(Dispatchers.IO) {
    // A blank uid returns before any request is built.
    if (uid.isBlank()) return@withContext null
    try {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        // The same key is sent both as apikey and as the bearer token.
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/users?id=eq.${URLEncoder.encode(uid, "UTF-8")}")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get()
            .build()

        // use closes the response on every path, including the early returns inside the block.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            // A missing body is treated as an empty string and returns null on the next line.
            val responseBody = response.body?.string() ?: ""
            if (responseBody.isEmpty() || responseBody == "[]") return@withContext null
            val jsonArray = JSONArray(responseBody)
            // Also covers array text that is not exactly "[]", such as one with spaces inside the
            // brackets.
            if (jsonArray.length() == 0) return@withContext null
            // Only the first row is read; any further rows are ignored.
            val userJson = jsonArray.getJSONObject(0)
            val userEmail = userJson.optString("email", email)
            return@withContext UserEntity(
                id = userJson.optString("id", uid),
                email = userEmail,
                username = userJson.optString("username", userEmail.substringBefore("@")),
                name = userJson.optString("name", userEmail.substringBefore("@")),
                gender = userJson.optString("gender", "PREFER_NOT_TO_SAY"),
                avatar = userJson.optString("avatar", ""),
                language = userJson.optString("language", "ar"),
                bio = userJson.optString("bio", ""),
                isVerified = userJson.optBoolean("is_verified", false),
                status = userJson.optString("status", "ACTIVE"),
                isDeleted = userJson.optBoolean("is_deleted", false),
                createdAt = userJson.optLong("created_at", System.currentTimeMillis()),
                lastActiveAt = userJson.optLong("last_active_at", System.currentTimeMillis())
            )
        }
    } catch (e: Exception) {
        // Exceptions from the call, the body read or JSONArray parsing end up here.
        Log.e("NOVA_SUPABASE", "Error fetching profile by id from Supabase: ${e.message}")
    }
    // Reached only after an exception, because every other path returns inside the use block.
    return@withContext null
}
