/*
 * Pulls up to 100 notification rows, highest id first, from the Supabase REST endpoint and maps
 * each JSON object to a NotificationEntity. The whole list then replaces the value of
 * _notificationsFlow. The OkHttp call is blocking and runs on the caller's coroutine. Any
 * exception is caught and logged under OSMAN_SYNC, so a failed fetch leaves the flow holding its
 * previous list.
 */
package com.example.data.database

import android.util.Log
import java.time.Instant
import okhttp3.Request
import org.json.JSONArray

/**
 * Fetch the `notifications` table into the live Flow. Fail-safe: any error is
 * logged; missing optional columns get defaults.
 */
suspend fun OsmanRepository.fetchNotificationsFromSupabase(supabaseUrl: String, supabaseKey: String) {
    try {
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/notifications?select=*&order=id.desc&limit=100")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            val body = response.body?.string() ?: return
            // An empty JSON array returns before the assignment, so an emptied table leaves the
            // last list in the flow instead of clearing it.
            if (body.isBlank() || body == "[]") return
            val arr = JSONArray(body)
            val list = mutableListOf<NotificationEntity>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // supports either a 'timestamp' field or a 'created_at' ISO string/number field
                val ts: Long = if (obj.has("timestamp")) {
                    obj.optLong("timestamp", System.currentTimeMillis())
                } else if (obj.has("created_at")) {
                    // try parse ISO to millis, tolerate numeric or string values
                    val c = obj.opt("created_at")
                    when (c) {
                        is Number -> c.toLong()
                        else -> try {
                            Instant.parse(c.toString()).toEpochMilli()
                        } catch (e: Exception) { System.currentTimeMillis() }
                    }
                } else System.currentTimeMillis()
                // A row without an id gets its 1-based position, so the third object gets id 3.
                list.add(
                    NotificationEntity(
                        id = obj.optLong("id", (i + 1).toLong()),
                        userId = obj.optString("user_id"),
                        title = obj.optString("title"),
                        message = obj.optString("message"),
                        isRead = obj.optBoolean("is_read", false),
                        createdAt = ts
                    )
                )
            }
            // One assignment publishes the complete list, so collectors never see a half-built
            // one.
            _notificationsFlow.value = list
        }
    } catch (e: Exception) {
        Log.w("OSMAN_SYNC", "Notifications fetch: ${e.message}")
    }
}
