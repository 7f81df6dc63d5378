/*
 * Replaces a product's image rows in the Supabase `product_images` table through its REST
 * endpoint, deleting every row for the product before inserting the new list. Both steps use
 * blocking OkHttp `execute` calls inside this suspend function, and each response is closed by
 * `use`. The delete must come first, because the inserts add rows and never replace them.
 */
package com.example.data.database

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun OsmanRepository.replaceProductImages(
    supabaseUrl: String,
    productId: Long,
    supabaseKey: String,
    uploadedImages: List<String>
) {
    val delImgReq = Request.Builder()
        .url("$supabaseUrl/rest/v1/product_images?product_id=eq.$productId")
        .addHeader("apikey", supabaseKey)
        .addHeader("Authorization", "Bearer $supabaseKey")
        .delete()
        .build()
    // A failed delete throws before any insert, so old rows never remain beside the new ones.
    okHttpClient.newCall(delImgReq).execute().use { check(it.isSuccessful) { "فشل حذف صور المنتج القديمة (رمز: ${it.code})" } }
    // `sort_order` comes from the index in the full list, so blank entries leave gaps: `["a", "",
    // "c"]` stores "a" as 1 and "c" as 3.
    uploadedImages.forEachIndexed { i, url ->
        if (url.isNotBlank()) {
            val json = JSONObject().apply {
                put("product_id", productId)
                put("image_url", url)
                put("sort_order", i + 1)
            }
            val req = Request.Builder().url("$supabaseUrl/rest/v1/product_images")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey")
                .post(json.toString().toRequestBody("application/json".toMediaType())).build()
            // A failed insert throws, so the caller reports it.
            okHttpClient.newCall(req).execute().use { check(it.isSuccessful) { "فشل حفظ صور المنتج (رمز: ${it.code})" } }
        }
    }
}
