/*
 * Saves an edit to one product in Supabase over REST and returns the result of reloading all data.
 * It first uploads every image in parallel and only then PATCHes the core fields, so an upload
 * failure stops the method before anything is written. A failed PATCH is logged as critical and
 * thrown. After a successful PATCH, image replacement and attribute replacement run side by side,
 * and the reload waits until both have finished.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds one complete edit. Each attributes entry is a name and value pair written as one
 * product_attributes row.
 */
internal class ProductUpdate(
    private val productId: Long,
    private val repository: OsmanRepository,
    private val images: List<String>,
    private val title: String,
    private val description: String,
    private val price: Double,
    private val currency: String,
    private val availability: String,
    private val attributes: List<Pair<String, String>>
) {
    /**
     * Any exception from an upload, the PATCH, or either follow-up job reaches the caller, and in
     * that case no reload happens.
     */
    suspend fun updateProduct(): Any? {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key

        // Upload all images in parallel
        val uploadedImageUrls = coroutineScope {
            // awaitAll returns the URLs in the same order as images. If one upload throws, the
            // other uploads are cancelled. An empty images list makes no requests and gives an
            // empty list.
            images.map { imgUri ->
                async(Dispatchers.IO) {
                    repository.uploadImageToSupabaseStorage(imgUri, "product-images")
                }
            }.awaitAll()
        }

        // Only these five fields go in the PATCH body. Images and attributes are written by
        // separate requests further down.
        val productData = JSONObject().apply {
            put("title", title)
            put("description", description)
            put("price", price)
            put("currency", currency)
            put("availability", availability)
        }

        // The id=eq filter limits the PATCH to the row whose id equals productId.
        val request = Request.Builder()
            .url("$supabaseUrl/rest/v1/products?id=eq.$productId")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .patch(productData.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // execute blocks the thread, and it runs on the caller's dispatcher, not on
        // Dispatchers.IO.
        val response = repository.okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            // The status code is read before close, so the log entry and the exception message can
            // both include it.
            val code = response.code
            response.close()
            repository.logSystemError(
                severity = "CRITICAL",
                source = "SUPABASE",
                httpStatus = code,
                errorMessage = "Failed to update product: HTTP $code",
                action = "UPDATE_PRODUCT"
            )
            throw IllegalStateException("فشل تعديل المنتج في السحابة (رمز: $code)")
        }
        response.close()

        // This scope waits for both launched jobs. If either job fails, the other is cancelled and
        // the exception is rethrown here.
        coroutineScope {
            // With no new uploads, the stored images stay as they are.
            if (uploadedImageUrls.isNotEmpty()) {
                launch(Dispatchers.IO) {
                    repository.replaceProductImages(supabaseUrl, productId, supabaseKey, uploadedImageUrls)
                }
            }
            // An empty list keeps the old attributes. A list made only of blank pairs still
            // deletes them and inserts nothing.
            if (attributes.isNotEmpty()) {
                launch(Dispatchers.IO) {
                    // Delete old attributes before inserting new ones
                    val deleteReq = Request.Builder()
                        .url("$supabaseUrl/rest/v1/product_attributes?product_id=eq.$productId")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .delete()
                        .build()
                    // The delete runs before the inserts in the same coroutine, so it never
                    // removes the new rows. A failed delete throws before any insert.
                    repository.okHttpClient.newCall(deleteReq).execute().use { check(it.isSuccessful) { "فشل حذف خصائص المنتج القديمة (رمز: ${it.code})" } }

                    for ((k, v) in attributes) {
                        // Pairs with a blank name or value are skipped. Each pair is posted on its
                        // own, and a failed insert throws, so updateProduct reports it.
                        if (k.isNotBlank() && v.isNotBlank()) {
                            val ad = JSONObject().apply {
                                put("product_id", productId)
                                put("attribute_name", k)
                                put("attribute_value", v)
                            }
                            val aReq = Request.Builder()
                                .url("$supabaseUrl/rest/v1/product_attributes")
                                .addHeader("apikey", supabaseKey)
                                .addHeader("Authorization", "Bearer $supabaseKey")
                                .post(ad.toString().toRequestBody("application/json".toMediaType()))
                                .build()
                            repository.okHttpClient.newCall(aReq).execute().use { check(it.isSuccessful) { "فشل حفظ خصائص المنتج (رمز: ${it.code})" } }
                        }
                    }
                }
            }
        }

        // This runs only after the core fields, the images, and the attributes have all been
        // written.
        return repository.refreshAllFromSupabase()
    }
}
