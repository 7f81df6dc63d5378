package com.example.ui

import com.example.data.database.ProductEntity

/**
 * A product matched by the category search; its page is looked up by product.pageId.
 */
data class ProductWithPageInfo(
    val product: ProductEntity
)
