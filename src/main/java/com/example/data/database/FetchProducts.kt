/*
 * Pulls all product rows, highest id first, from the Supabase REST endpoint and maps each to a
 * ProductEntity, filling defaults for missing fields. The new list replaces the repository's
 * product flow in one assignment. The request runs synchronously. Exceptions are logged under
 * OSMAN_SYNC, and non-success responses are ignored without a log entry.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

internal fun fetchProducts(supabaseUrl: String, supabaseKey: String, repository: OsmanRepository) {
    try {
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/products?select=*&order=id.desc")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get()
            .build()
        repository.okHttpClient.newCall(req).execute().use { r ->
            if (r.isSuccessful) {
                val body = r.body?.string() ?: ""
                // A blank or [] body leaves the previously published products untouched.
                if (body.isNotBlank() && body != "[]") {
                    val arr = JSONArray(body)
                    val list = mutableListOf<ProductEntity>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // Defaults are page 1, price 0.0 in IQD, available, zero counters, type
                        // product and not deleted, so a row lacking price and currency becomes 0.0
                        // IQD. A non-numeric created_at falls back to the current time.
                        list.add(
                            ProductEntity(
                                id = obj.optLong("id"),
                                pageId = obj.optLong("page_id", 1),
                                title = obj.optString("title", ""),
                                description = obj.optString("description", ""),
                                price = obj.optDouble("price", 0.0),
                                currency = obj.optString("currency", "IQD"),
                                availability = obj.optString("availability", "available"),
                                viewsCount = obj.optInt("views_count", 0),
                                likesCount = obj.optInt("likes_count", 0),
                                dislikesCount = obj.optInt("dislikes_count", 0),
                                type = obj.optString("type", "product"),
                                createdAt = obj.optLong("created_at", System.currentTimeMillis()),
                                isDeleted = obj.optBoolean("is_deleted", false)
                            )
                        )
                    }
                    // Observers see the new list only after every row has parsed, and one row that
                    // is not a JSON object aborts the whole update.
                    repository._productsFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Products fetch: " + e.message) }
}
