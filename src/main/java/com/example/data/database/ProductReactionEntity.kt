/*
 * Links a user to one reaction on a product, stamped with the construction time by default.
 */
package com.example.data.database

data class ProductReactionEntity(
    val id: Long = 0,
    val userId: String,      // Reacting user
    val productId: Long,     // Reacted Product
    val reactionType: String,
    val createdAt: Long = System.currentTimeMillis()
)
