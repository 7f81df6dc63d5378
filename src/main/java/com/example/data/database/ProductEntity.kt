package com.example.data.database

/**
 * createdAt defaults to the clock reading when each instance is constructed; copy() keeps the
 * existing timestamp rather than re-reading it.
 */
data class ProductEntity(
    val id: Long = 0,
    val pageId: Long,        // Owning page
    val title: String,       // Product title
    val description: String, // Details of the product
    val price: Double,       // direct price (e.g. 199.99)
    val currency: String,    // currency code
    val availability: String,
    val viewsCount: Int = 0, // reactions/analytics
    val likesCount: Int = 0,
    val dislikesCount: Int = 0,
    val type: String = "product",
    val isDeleted: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
