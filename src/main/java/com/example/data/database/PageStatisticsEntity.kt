/*
 * Counters for one page, keyed by pageId; each starts at zero.
 */
package com.example.data.database

data class PageStatisticsEntity(
    val pageId: Long,
    val viewsCount: Int = 0,
    val productViewsCount: Int = 0,
    val favoritesCount: Int = 0
)
