/*
 * Holds a titled message for a user, created unread and timestamped at construction.
 */
package com.example.data.database

data class NotificationEntity(
    val id: Long = 0,
    val userId: String,
    val title: String,
    val message: String,
    val isRead: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
