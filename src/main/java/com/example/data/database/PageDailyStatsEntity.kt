/*
 * Keeps per-page counters for one date string; every count starts at zero and updatedAt at
 * construction time.
 */
package com.example.data.database

data class PageDailyStatsEntity(
    val id: Long = 0,
    val pageId: Long,
    val date: String,
    val viewsCount: Int = 0,
    val productViewsCount: Int = 0,
    val favoritesCount: Int = 0,
    val updatedAt: Long = System.currentTimeMillis()
)
