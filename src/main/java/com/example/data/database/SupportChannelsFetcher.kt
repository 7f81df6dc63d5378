/*
 * Fetches support channels sorted by sort_order, publishes them to the repository's support
 * channels flow and passes the same list to saveCachedSupportChannels. Empty results overwrite
 * neither the flow nor the cache, and failures are only logged.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

// Support Channels
internal suspend fun OsmanRepository.fetchSupportChannels(supabaseUrl: String, supabaseKey: String) {
    try {
        val req = Request.Builder().url("$supabaseUrl/rest/v1/support_channels?select=*&order=sort_order.asc").addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").get().build()
        okHttpClient.newCall(req).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // Blank or empty-array responses leave the current value untouched
                if (body.isNotBlank() && body != "[]") {
                    val arr = JSONArray(body)
                    val list = mutableListOf<SupportChannelEntity>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // Gaps get per-field defaults: id takes the 1-based position and
                        // sort_order the 0-based index, so the second row gets id 2 and sort_order
                        // 1. Visibility defaults to true and deletion to false.
                        list.add(SupportChannelEntity(o.optLong("id", i+1L), o.optString("name_ar"), o.optString("name_en", ""), o.optString("name_tr", ""), o.optString("platform", "CUSTOM"), o.optString("contact_value"), o.optString("icon_emoji", "🌐"), o.optBoolean("is_visible", true), o.optBoolean("is_deleted", false), o.optInt("sort_order", i)))
                    }
                    // The flow is updated before caching, so observers still see the new list if
                    // the save throws and the catch below logs it.
                    if (list.isNotEmpty()) { _supportChannelsFlow.value = list; saveCachedSupportChannels(list) }
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Support Channels fetch: ${e.message}") }
}
