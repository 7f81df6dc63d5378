/*
 * Checks whether a username and an email already exist in the Supabase users table and returns the
 * pair (usernameTaken, emailTaken). It runs two separate REST queries. An empty argument skips its
 * query and leaves its flag false.
 */
package com.example.data.auth

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun AuthManager.isUsernameOrEmailTakenInSupabase(username: String, email: String): Pair<Boolean, Boolean> = withContext(Dispatchers.IO) {
    var usernameTaken = false
    var emailTaken = false
    try {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key

        // Check username
        if (username.isNotEmpty()) {
            val uReq = Request.Builder()
                .url("$supabaseUrl/rest/v1/users?username=eq.${URLEncoder.encode(username, "UTF-8")}")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .get()
                .build()
            val uResp = okHttpClient.newCall(uReq).execute()
            if (uResp.isSuccessful) {
                val uBody = uResp.body?.string() ?: ""
                // A field counts as taken only when the response succeeds and the body is neither
                // empty nor []. An error status leaves the flag false.
                if (uBody.isNotEmpty() && uBody != "[]") {
                    usernameTaken = true
                }
            }
            uResp.close()
        }

        // Check email
        if (email.isNotEmpty()) {
            // The email is matched exactly with eq, and it is not trimmed or lowercased.
            val eReq = Request.Builder()
                .url("$supabaseUrl/rest/v1/users?email=eq.${URLEncoder.encode(email, "UTF-8")}")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .get()
                .build()
            val eResp = okHttpClient.newCall(eReq).execute()
            if (eResp.isSuccessful) {
                val eBody = eResp.body?.string() ?: ""
                if (eBody.isNotEmpty() && eBody != "[]") {
                    emailTaken = true
                }
            }
            eResp.close()
        }
    } catch (e: Exception) {
        // If the email query throws, the username result is kept, so the pair can be (true, false)
        // even though the email was never checked.
        Log.e("NOVA_AUTH", "Check Supabase uniqueness error: ${e.message}")
    }
    return@withContext Pair(usernameTaken, emailTaken)
}
