/*
 * Finds a user row in the Supabase users table by email over the REST endpoint and builds a
 * UserEntity from it. The trimmed, lowercased email is escaped for a case-insensitive ilike
 * filter, and the rows that come back are checked again in code. An empty result or any failure
 * yields null.
 */
package com.example.data.auth

import android.util.Log
import com.example.data.database.UserEntity
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import okhttp3.Request

internal suspend fun AuthManager.fetchUserProfileByEmailFromSupabase(email: String): UserEntity? = withContext(Dispatchers.IO) {
    try {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val cleanEmail = email.trim().lowercase()
        // The pattern is escaped first and then URL-encoded, so an added backslash is sent as %5C.
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/users?email=ilike.${URLEncoder.encode(escapeLikePattern(cleanEmail), "UTF-8")}")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get()
            .build()

        // execute() blocks the thread, which is why the body runs on Dispatchers.IO.
        val response = okHttpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            if (responseBody.isNotEmpty() && responseBody != "[]") {
                val jsonArray = JSONArray(responseBody)
                val userJson = (0 until jsonArray.length())
                    .map { jsonArray.getJSONObject(it) }
                    .firstOrNull { it.optString("email", "").trim().equals(cleanEmail, ignoreCase = true) }
                if (userJson != null) {
                    val id = userJson.optString("id", "user_${System.currentTimeMillis()}")
                    val userEmail = userJson.optString("email", email)
                    val name = userJson.optString("name", userEmail.substringBefore("@"))
                    val username = userJson.optString("username", userEmail.substringBefore("@"))
                    val status = userJson.optString("status", "ACTIVE")
                    val isDeleted = userJson.optBoolean("is_deleted", false)

                    val avatarUrl = userJson.optString("avatar", "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?auto=format&fit=crop&w=150&h=150&q=80")
                    val language = userJson.optString("language", "ar")
                    val bio = userJson.optString("bio", "")

                    return@withContext UserEntity(
                        id = id,
                        email = userEmail,
                        username = username,
                        name = name,
                        avatar = avatarUrl,
                        language = language,
                        bio = bio,
                        isVerified = true,
                        status = status,
                        isDeleted = isDeleted
                    )
                }
            }
        }
        response.close()
    } catch (e: Exception) {
        // Errors are logged and then dropped, so null means either no match or a failed request.
        Log.e("NOVA_SUPABASE", "Error fetching profile by email from Supabase: ${e.message}")
    }
    return@withContext null
}

/**
 * For example, a_b*c becomes a\_b_c, because the asterisk is replaced after underscores have been
 * escaped.
 */
private fun escapeLikePattern(value: String): String =
    value.replace("\\", "\\\\")
        .replace("%", "\\%")
        .replace("_", "\\_")
        .replace("*", "_")
