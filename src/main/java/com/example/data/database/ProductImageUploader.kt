/*
 * Uploads every image concurrently to the product-images bucket, one Dispatchers.IO async per
 * item; awaitAll returns the results in input order.
 */
package com.example.data.database

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** يرفع صور المنتج بالتوازي على Dispatchers.IO وينتظر نتائجها كلها. */
internal class ProductImageUploader(
    private val images: List<String>,
    private val repository: OsmanRepository,
) {
    /**
     * The uploads are children of the receiver scope, and any failed upload makes awaitAll throw.
     */
    suspend fun CoroutineScope.perform(): List<String> =
        images.map { item ->
            async(Dispatchers.IO) {
                repository.uploadImageToSupabaseStorage(item, "product-images")
            }
        }.awaitAll()
}
