/*
 * Loads all product reactions from the Supabase REST API and replaces the repository's product
 * reactions flow with them, so an empty array clears it. Non-success statuses, blank bodies and
 * exceptions leave the existing list in place; exceptions are only logged.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

// Product Reactions
internal suspend fun OsmanRepository.fetchProductReactions(supabaseUrl: String, supabaseKey: String) {
    try {
        val req = Request.Builder().url("$supabaseUrl/rest/v1/product_reactions?select=*").addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").get().build()
        okHttpClient.newCall(req).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // A blank response leaves the current value untouched; an empty array empties it
                if (body.isNotBlank()) {
                    val arr = JSONArray(body)
                    val list = mutableListOf<ProductReactionEntity>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // An absent id falls back to the 1-based row position, so row index 4 gets
                        // id 5. An absent reaction_type counts as "like".
                        list.add(ProductReactionEntity(o.optLong("id", i + 1L), o.optString("user_id"), o.optLong("product_id"), o.optString("reaction_type", "like")))
                    }
                    _productReactionsFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Product Reactions fetch: ${e.message}") }
}
