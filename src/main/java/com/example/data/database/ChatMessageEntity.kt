package com.example.data.database

/**
 * A chat message; a user's chat with the support team has "ADMIN" on the other side.
 */
data class ChatMessageEntity(
    val id: Long = 0,
    val senderId: String,
    val receiverId: String,
    val message: String,
    val isRead: Boolean = false,
    val isDelivered: Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
)
