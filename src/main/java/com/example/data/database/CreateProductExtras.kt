package com.example.data.database

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * This launches one child coroutine per row and returns without waiting. Rows are posted
 * concurrently, so they may reach the server in any order, and cancelling this scope affects rows
 * not yet sent.
 * A row that fails throws, which fails the scope and reaches createProduct's caller.
 */
internal fun CoroutineScope.launchProductExtras(
    repository: OsmanRepository,
    uploadedImages: List<String>,
    attributes: List<Pair<String, String>>,
    supabaseUrl: String,
    supabaseKey: String,
    newProductId: Long,
) {
                    // Each image row is posted in its own IO coroutine.
                    uploadedImages.forEachIndexed { i, imgUrl ->
                        if (imgUrl.isNotBlank()) {
                            launch(Dispatchers.IO) {
                                val imgObj = org.json.JSONObject().apply {
                                    put("product_id", newProductId)
                                    put("image_url", imgUrl)
                                    // The order comes from the position in the original list,
                                    // starting at 1. Blank entries are skipped but still use up a
                                    // number, so ["a", "", "c"] gives 1 and 3.
                                    put("sort_order", i + 1)
                                }
                                val reqImage = okhttp3.Request.Builder()
                                    .url("$supabaseUrl/rest/v1/product_images")
                                    .addHeader("apikey", supabaseKey)
                                    .addHeader("Authorization", "Bearer $supabaseKey")
                                    .post(imgObj.toString().toRequestBody("application/json".toMediaType()))
                                    .build()
                                // Closing the response releases the connection. Exceptions are
                                // not swallowed, so a lost image row fails createProduct.
                                repository.okHttpClient.newCall(reqImage).execute().use { check(it.isSuccessful) { "فشل حفظ صور المنتج (رمز: ${it.code})" } }
                            }
                        }
                    }

                    // Each attribute row is posted in its own IO coroutine.
                    attributes.forEach { datum ->
                        val name = datum.first
                        val attrValue = datum.second
                        // A pair with a blank name or value is not sent.
                        if (name.isNotBlank() && attrValue.isNotBlank()) {
                            launch(Dispatchers.IO) {
                                val attrObj = org.json.JSONObject().apply {
                                    put("product_id", newProductId)
                                    put("attribute_name", name)
                                    put("attribute_value", attrValue)
                                }
                                val reqAttr = okhttp3.Request.Builder()
                                    .url("$supabaseUrl/rest/v1/product_attributes")
                                    .addHeader("apikey", supabaseKey)
                                    .addHeader("Authorization", "Bearer $supabaseKey")
                                    .post(attrObj.toString().toRequestBody("application/json".toMediaType()))
                                    .build()
                                repository.okHttpClient.newCall(reqAttr).execute().use { check(it.isSuccessful) { "فشل حفظ خصائص المنتج (رمز: ${it.code})" } }
                            }
                        }
                    }
}
