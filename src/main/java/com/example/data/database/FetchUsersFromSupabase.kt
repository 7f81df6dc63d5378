/*
 * Loads the users table from the Supabase REST endpoint, newest created_at first, and maps each
 * row to a UserEntity, filling absent columns with defaults. The finished list is published to
 * _usersFlow in one assignment. The blocking call sits inside use, so the response is closed on
 * every path. A non-success status, a null body, a blank body or "[]" all return without touching
 * the flow, and any exception is logged under OSMAN_SYNC.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

/**
 * Fetch the `users` table into the live Flow. Fail-safe: any error is logged,
 * and an unsuccessful or empty response leaves the flow unchanged.
 */
suspend fun OsmanRepository.fetchUsersFromSupabase(supabaseUrl: String, supabaseKey: String) {
    try {
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/users?select=*&order=created_at.desc")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            val body = response.body?.string() ?: return
            if (body.isBlank() || body == "[]") return
            val arr = JSONArray(body)
            val list = mutableListOf<UserEntity>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Absent columns become PREFER_NOT_TO_SAY, "ar" and ACTIVE. The created_at and
                // last_active_at values go through optLong, so an ISO string that cannot convert
                // to a number falls back to the current time. A missing last_active_at falls back
                // to created_at first and to now only after that.
                list.add(
                    UserEntity(
                        id = obj.optString("id"),
                        email = obj.optString("email"),
                        username = obj.optString("username"),
                        name = obj.optString("name"),
                        gender = obj.optString("gender", "PREFER_NOT_TO_SAY"),
                        avatar = obj.optString("avatar", ""),
                        language = obj.optString("language", "ar"),
                        bio = obj.optString("bio", ""),
                        isVerified = obj.optBoolean("is_verified", false),
                        status = obj.optString("status", "ACTIVE"),
                        isDeleted = obj.optBoolean("is_deleted", false),
                        createdAt = obj.optLong("created_at", System.currentTimeMillis()),
                        lastActiveAt = obj.optLong("last_active_at", obj.optLong("created_at", System.currentTimeMillis()))
                    )
                )
            }
            _usersFlow.value = list
        }
    } catch (e: Exception) {
        Log.w("OSMAN_SYNC", "Users fetch: ${e.message}")
    }
}
