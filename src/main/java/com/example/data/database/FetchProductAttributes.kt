/*
 * Fetches all product_attributes rows in server order, converts each into a ProductAttributeEntity
 * and replaces the repository's attribute flow with the full list. It blocks the calling thread
 * and logs exceptions rather than rethrowing them.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

internal fun fetchProductAttributes(supabaseUrl: String, supabaseKey: String, repository: OsmanRepository) {
    try {
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/product_attributes?select=*")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .get()
            .build()
        repository.okHttpClient.newCall(req).execute().use { r ->
            if (r.isSuccessful) {
                val body = r.body?.string() ?: ""
                // An empty result keeps the old list, so attributes removed on the server stay
                // visible until a later non-empty fetch.
                if (body.isNotBlank() && body != "[]") {
                    val arr = JSONArray(body)
                    val list = mutableListOf<ProductAttributeEntity>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // optLong and optString without fallbacks give 0 and an empty string for
                        // absent keys.
                        list.add(
                            ProductAttributeEntity(
                                id = obj.optLong("id"),
                                productId = obj.optLong("product_id"),
                                attributeName = obj.optString("attribute_name"),
                                attributeValue = obj.optString("attribute_value")
                            )
                        )
                    }
                    repository._productAttributesFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Product Attributes fetch: " + e.message) }
}
