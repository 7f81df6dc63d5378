/*
 * Bundles the pages and products matched by a category search; both lists default to empty.
 */
package com.example.ui

import com.example.data.database.PageEntity

data class CategorySearchData(
    val matchingPages: List<PageEntity> = emptyList(),
    val matchingProducts: List<ProductWithPageInfo> = emptyList()
)
