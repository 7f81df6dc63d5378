package com.example.data.database

/**
 * sortOrder has no default, so each image needs an explicit position.
 */
data class ProductImageEntity(
    val id: Long = 0,
    val productId: Long,     // Parent Product
    val imageUrl: String,    // Image link
    val sortOrder: Int       // Display order
)
