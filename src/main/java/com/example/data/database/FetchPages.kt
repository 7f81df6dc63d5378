/*
 * Downloads every row of the pages table from the Supabase REST endpoint, newest id first, and
 * turns each JSON object into a PageEntity. The finished list is published to the repository's
 * pages flow. The call blocks the calling thread. An HTTP error or an empty body leaves the flow
 * untouched without logging, while a thrown exception is logged under OSMAN_SYNC.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

internal fun fetchPages(supabaseUrl: String, supabaseKey: String, repository: OsmanRepository) {
    try {
        // The key goes out both as apikey and as a bearer token, and order=id.desc makes the list
        // start with the highest id.
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages?select=*&order=id.desc")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get()
            .build()
        // use closes the response on every path, including when parsing throws inside the block.
        repository.okHttpClient.newCall(req).execute().use { r ->
            if (r.isSuccessful) {
                val body = r.body?.string() ?: ""
                // A blank body or an empty JSON array skips the update, so if the server has no
                // pages the previous list stays in place.
                if (body.isNotBlank() && body != "[]") {
                    val arr = JSONArray(body)
                    val list = mutableListOf<PageEntity>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // Missing fields take fixed defaults: empty strings, category 1, visible,
                        // not deleted, a fixed coordinate pair and a fixed work-hours text. A
                        // missing or non-numeric created_at becomes the current time.
                        list.add(
                            PageEntity(
                                id = obj.optLong("id"),
                                ownerId = obj.optString("owner_id", ""),
                                categoryId = obj.optLong("category_id", 1),
                                name = obj.optString("name", ""),
                                description = obj.optString("description", ""),
                                logo = obj.optString("logo", ""),
                                coverImage = obj.optString("cover_image", ""),
                                phone = obj.optString("phone", ""),
                                whatsapp = obj.optString("whatsapp", ""),
                                facebook = obj.optString("facebook", ""),
                                instagram = obj.optString("instagram", ""),
                                tiktok = obj.optString("tiktok", ""),
                                telegram = obj.optString("telegram", ""),
                                snapchat = obj.optString("snapchat", ""),
                                website = obj.optString("website", ""),
                                address1 = obj.optString("address1", ""),
                                address2 = obj.optString("address2", ""),
                                latitude = obj.optDouble("latitude", 36.348),
                                longitude = obj.optDouble("longitude", 43.125),
                                workHours = obj.optString("work_hours", "8:00 ص - 10:00 م"),
                                status = obj.optString("status", "open"),
                                isVisible = obj.optBoolean("is_visible", true),
                                createdAt = obj.optLong("created_at", System.currentTimeMillis()),
                                isDeleted = obj.optBoolean("is_deleted", false)
                            )
                        )
                    }
                    // One assignment publishes the complete list, and a row that is not a JSON
                    // object throws before this point, so it aborts the whole update.
                    repository._pagesFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Pages fetch: " + e.message) }
}
