/*
 * Creates a notification for a user by prepending it to the in-memory notifications flow and then
 * inserting a row on the server. If the first insert is not successful, it sends one more request
 * with an added timestamp. Failures are logged and never undo the local entry or reach the caller.
 */
package com.example.data.database

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun OsmanRepository.createNotificationBody(userId: String, title: String, message: String) {
        val url = com.example.data.auth.SupabaseConfig.url
        val key = com.example.data.auth.SupabaseConfig.key
        val ts = System.currentTimeMillis()
        val cleanUid = userId.trim()
        val cleanTitle = title.trim()
        val cleanMsg = message.trim()
        
        // A blank user id or message stops the call before any local or server change; a blank
        // title is allowed.
        if (cleanUid.isBlank() || cleanMsg.isBlank()) return
        
        // The id and createdAt both come from the same millis, so two calls in the same
        // millisecond give entries with equal ids.
        val notifEntity = NotificationEntity(
            id = ts,
            userId = cleanUid,
            title = cleanTitle,
            message = cleanMsg,
            isRead = false,
            createdAt = ts
        )
        
        // Update local notifications flow immediately
        val list = _notificationsFlow.value.toMutableList()
        // Inserting at index 0 keeps the newest notification first in the list.
        list.add(0, notifEntity)
        _notificationsFlow.value = list
        
        try {
            // The payload carries no id or time, so the server assigns those, and they can differ
            // from the local `ts`.
            val notifObj = org.json.JSONObject().apply {
                put("user_id", cleanUid)
                put("title", cleanTitle)
                put("message", cleanMsg)
                put("is_read", false)
            }
            
            val req = okhttp3.Request.Builder()
                .url("$url/rest/v1/notifications")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .addHeader("Prefer", "return=minimal")
                .post(notifObj.toString().toRequestBody("application/json".toMediaType()))
                .build()
                
            val res = okHttpClient.newCall(req).execute()
            val success = res.isSuccessful
            res.close()
            
            if (!success) {
                // Retry once with an explicit timestamp field
                val notifObjTs = org.json.JSONObject(notifObj.toString()).apply { put("timestamp", ts) }
                val r2 = okhttp3.Request.Builder()
                    .url("$url/rest/v1/notifications")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .post(notifObjTs.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(r2).execute().close()
            }
        } catch (e: Exception) {
            android.util.Log.w("OSMAN_NOTIF", "Failed to insert notification: ${e.message}")
        }
    }
