/*
 * Loads every product_images row sorted by sort_order ascending and publishes them as
 * ProductImageEntity objects to the repository's image flow. Images filtered by productId
 * therefore keep that order. Errors are logged and leave the flow unchanged.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

internal fun fetchProductImages(supabaseUrl: String, supabaseKey: String, repository: OsmanRepository) {
    try {
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/product_images?select=*&order=sort_order.asc")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get()
            .build()
        repository.okHttpClient.newCall(req).execute().use { r ->
            if (r.isSuccessful) {
                val body = r.body?.string() ?: ""
                // As in the other fetchers, a blank or [] body skips the update and keeps the
                // previous list.
                if (body.isNotBlank() && body != "[]") {
                    val arr = JSONArray(body)
                    val list = mutableListOf<ProductImageEntity>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // A missing sort_order is stored as 1, and a missing id or product_id
                        // becomes 0.
                        list.add(
                            ProductImageEntity(
                                id = obj.optLong("id"),
                                productId = obj.optLong("product_id"),
                                imageUrl = obj.optString("image_url"),
                                sortOrder = obj.optInt("sort_order", 1)
                            )
                        )
                    }
                    // The whole list is replaced in one assignment, never merged with earlier
                    // rows.
                    repository._productImagesFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Product Images fetch: " + e.message) }
}
