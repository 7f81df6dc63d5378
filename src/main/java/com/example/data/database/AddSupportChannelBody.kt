/*
 * Adds a support channel to the local list and cache first, then tries to insert it on the server
 * through the REST endpoint with the static key. If the server rejects the full row, it retries
 * once with fewer fields. The local list always keeps the local id. The return value is the server
 * id only when the first insert succeeds and returns a row; otherwise it is the local id.
 */
package com.example.data.database

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun OsmanRepository.addSupportChannelBody(channel: SupportChannelEntity): Long {
        // A positive incoming id is kept; zero or negative is replaced by the current epoch
        // millis, so new channels get a time-based local id.
        val localId = if (channel.id > 0) channel.id else System.currentTimeMillis()
        val fixedChannel = channel.copy(id = localId)

        // 1. Optimistic local UI update
        val currentList = _supportChannelsFlow.value.toMutableList()
        // Removing any entry with the same id before appending makes a repeat call replace that
        // channel (moving it to the end) rather than duplicate it.
        currentList.removeAll { it.id == localId }
        currentList.add(fixedChannel)
        _supportChannelsFlow.value = currentList
        // The cache is written with the same list now in the flow, before any network work, so it
        // holds the channel even if every request fails.
        saveCachedSupportChannels(currentList)


        // Sync with server
        val url = com.example.data.auth.SupabaseConfig.url
        val key = com.example.data.auth.SupabaseConfig.key
        
        // 2. Try to push the full channel (including sort_order)
        val fullObj = org.json.JSONObject().apply {
            put("name_ar", fixedChannel.nameAr)
            put("name_en", fixedChannel.nameEn)
            put("name_tr", fixedChannel.nameTr)
            put("platform", fixedChannel.platform)
            put("contact_value", fixedChannel.contactValue)
            put("icon_emoji", fixedChannel.iconEmoji)
            put("is_visible", true)
            put("is_deleted", false)
            put("sort_order", fixedChannel.sortOrder)
        }

        try {
            val req = okhttp3.Request.Builder()
                .url("$url/rest/v1/support_channels")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .addHeader("Prefer", "return=representation")
                .post(fullObj.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val resp = okHttpClient.newCall(req).execute()
            // `use` closes the response after the body is read; a missing body becomes an empty
            // string.
            val bodyStr = resp.use { it.body?.string() ?: "" }
            val success = resp.isSuccessful
            val code = resp.code
            
            // A success with a blank body, or an array with no rows, skips both branches and ends
            // at the final `return localId`.
            if (success && bodyStr.isNotBlank()) {
                val arr = org.json.JSONArray(bodyStr)
                if (arr.length() > 0) {
                    val added = arr.getJSONObject(0)
                    // The server id is returned only to the caller; the flow and cache still hold
                    // `localId`. If the row lacks "id", `localId` is returned.
                    return added.optLong("id", localId)
                }
            } else if (!success) {
                // On failure, retry once with only the minimal fields
                val minObj = org.json.JSONObject().apply {
                    put("name_ar", fixedChannel.nameAr)
                    put("platform", fixedChannel.platform)
                    put("contact_value", fixedChannel.contactValue)
                    put("is_visible", true)
                }
                val r2 = okhttp3.Request.Builder()
                    .url("$url/rest/v1/support_channels")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .post(minObj.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(r2).execute().close()
            }
        } catch (e: Exception) {
            // Network and JSON parsing errors are only logged, and the optimistic local entry
            // stays in place.
            android.util.Log.w("OSMAN_SUPPORT", "Add support channel error: ${e.message}")
        }
        return localId
    }
