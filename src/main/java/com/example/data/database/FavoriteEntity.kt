/*
 * Links a userId to a pageId, stamped with the construction time in milliseconds.
 */
package com.example.data.database

data class FavoriteEntity(
    val id: Long = 0,
    val userId: String,
    val pageId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
