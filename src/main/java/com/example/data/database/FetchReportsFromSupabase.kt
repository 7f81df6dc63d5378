package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

/**
 * Fetch the `reports` table into the live Flow. Fail-safe: any error is
 * logged, and an unsuccessful or blank response leaves the flow unchanged.
 */
suspend fun OsmanRepository.fetchReportsFromSupabase(supabaseUrl: String, supabaseKey: String) {
    try {
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/reports?select=*&order=created_at.desc")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get().build()
        // execute() blocks the calling thread; use closes the response, and each return inside it
        // exits the whole function.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            val body = response.body?.string() ?: return
            // A blank body returns early; an empty table clears the flow.
            if (body.isBlank()) return
            val arr = JSONArray(body)
            val list = mutableListOf<ReportEntity>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    ReportEntity(
                        id = obj.optLong("id"),
                        userId = obj.optString("user_id"),
                        pageId = obj.optLong("page_id"),
                        reason = obj.optString("reason"),
                        status = obj.optString("status", "PENDING")
                    )
                )
            }
            // The list is fully built before this single assignment, so collectors never see a
            // partial result.
            _reportsFlow.value = list
        }
    } catch (e: Exception) {
        Log.w("OSMAN_SYNC", "Reports fetch: ${e.message}")
    }
}
