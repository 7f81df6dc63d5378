/*
 * Pulls every favorites row from the Supabase REST API and publishes the parsed list to the
 * repository's favorites flow. Only a successful, non-empty JSON array replaces the value; error
 * statuses, blank bodies and thrown exceptions keep the previous list.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

// Favorites
internal suspend fun OsmanRepository.fetchFavorites(supabaseUrl: String, supabaseKey: String) {
    try {
        val req = Request.Builder().url("$supabaseUrl/rest/v1/favorites?select=*").addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").get().build()
        okHttpClient.newCall(req).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // Blank or empty-array responses leave the current value untouched
                if (body.isNotBlank() && body != "[]") {
                    val arr = JSONArray(body)
                    val list = mutableListOf<FavoriteEntity>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // A row without an id takes its 1-based position, so the third row becomes
                        // 3; a missing user_id reads as an empty string and a missing page_id as
                        // 0.
                        list.add(FavoriteEntity(o.optLong("id", i + 1L), o.optString("user_id"), o.optLong("page_id")))
                    }
                    _favoritesFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Favorites fetch: ${e.message}") }
}
